package com.obvenia.sdk.udi.opensdk.model.compile;

// TODO 讨论用 Object.class 不行吗? 如果不行, 那就 定义什么属性?
// TODO 如果响应内容不是一个空对象, 怎么办? 是否可以?
public class EmptyBody {
}
