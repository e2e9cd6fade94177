/*
 * Resolves a controller method argument in a reactive web stack into a Querydsl predicate built
 * from the request's query string. resolveArgumentValue copies the query parameters into a fresh
 * map and hands them, with the parameter, to the inherited getPredicate. It then passes the result
 * through the inherited potentiallyConvertMethodParameterValue before returning it. All work
 * happens synchronously on the calling thread.
 */
package org.springframework.data.web.querydsl;

import java.util.List;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.querydsl.binding.QuerydslBindingsFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.SyncHandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

/**
 * {@link SyncHandlerMethodArgumentResolver} to create predicate instances from request query parameters to be used
 * with QueryDsl.
 */
public class ReactiveQuerydslPredicateArgumentResolver extends QuerydslPredicateArgumentResolverSupport
        implements SyncHandlerMethodArgumentResolver {

    /**
     * Creates a new {@link ReactiveQuerydslPredicateArgumentResolver} for the given {@link QuerydslBindingsFactory}
     * and {@link ConversionService}.
     *
     * @param factory       the bindings factory.
     * @param conversionService the conversion service.
     */
    public ReactiveQuerydslPredicateArgumentResolver(QuerydslBindingsFactory factory,
                                                     ConversionService conversionService) {
        super(factory, conversionService);
    }

    /*
     * (non-Javadoc)
     * @see org.springframework.web.reactive.result.method.SyncHandlerMethodArgumentResolver#resolveArgumentValue(org.springframework.core.MethodParameter, org.springframework.web.reactive.BindingContext, org.springframework.web.server.ServerWebExchange)
     */
    @Nullable
    @Override
    public Object resolveArgumentValue(MethodParameter parameter, BindingContext bindingContext,
                                       ServerWebExchange exchange) {
        return potentiallyConvertMethodParameterValue(parameter,
                getPredicate(parameter, getQueryParameters(exchange)));
    }

    /**
     * Copies the entries into a new LinkedMultiValueMap in the source map's iteration order. Each
     * value list is stored by reference, not copied. A key repeated in the query string, such as
     * ?name=a&name=b, arrives as one key holding both values.
     */
    private static MultiValueMap<String, String> getQueryParameters(ServerWebExchange exchange) {

        MultiValueMap<String, String> queryParams = exchange.getRequest().getQueryParams();
        MultiValueMap<String, String> queryParameters = new LinkedMultiValueMap<>(queryParams.size());

        for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
            queryParameters.put(entry.getKey(), entry.getValue());
        }

        return queryParameters;
    }
}
