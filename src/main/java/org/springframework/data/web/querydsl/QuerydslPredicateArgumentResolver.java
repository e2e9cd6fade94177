package org.springframework.data.web.querydsl;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.querydsl.binding.QuerydslBindingsFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * @see QuerydslBindingsFactory
 */
public class QuerydslPredicateArgumentResolver extends QuerydslPredicateArgumentResolverSupport
		implements HandlerMethodArgumentResolver {

	/**
	 * Creates a new {@link QuerydslPredicateArgumentResolver} for the given {@link QuerydslBindingsFactory}
	 * and {@link ConversionService}.
	 *
	 * @param factory            the bindings factory.
	 * @param conversionService  {@link Optional} around a {@link ConversionService}; the shared
	 *                           {@link DefaultConversionService} is used if empty.
	 */
	public QuerydslPredicateArgumentResolver(QuerydslBindingsFactory factory,
											 Optional<ConversionService> conversionService) {
		// An empty Optional falls back to the shared DefaultConversionService instance, so
		// resolvers built without a service all use that one instance.
		super(factory, conversionService.orElseGet(DefaultConversionService::getSharedInstance));
	}

	/**
	 * Creates a new {@link QuerydslPredicateArgumentResolver} for the given {@link QuerydslBindingsFactory}
	 * and {@link ConversionService}.
	 *
	 * @param factory            the bindings factory.
	 * @param conversionService  the conversion service.
	 */
	public QuerydslPredicateArgumentResolver(QuerydslBindingsFactory factory, ConversionService conversionService) {
		super(factory, conversionService);
	}

	/*
	 * (non-Javadoc)
	 * @see HandlerMethodArgumentResolver
	 * #resolveArgument(MethodParameter, ModelAndViewContainer, NativeWebRequest, WebDataBinderFactory)
	 */
	@Nullable
	@Override
	public Object resolveArgument(MethodParameter parameter, @Nullable ModelAndViewContainer mavContainer,
								  NativeWebRequest webRequest, @Nullable WebDataBinderFactory binderFactory) throws Exception {
		// The predicate is built from the request parameters only, then adapted by the superclass
		// to the declared parameter type.
		return potentiallyConvertMethodParameterValue(parameter,
				getPredicate(parameter, getQueryParameters(webRequest)));
	}

	/**
	 * Copies the String[]-valued parameter map into a MultiValueMap and keeps each name's values
	 * in their original order.
	 */
	private static MultiValueMap<String, String> getQueryParameters(NativeWebRequest webRequest) {

		Map<String, String[]> parameterMap = webRequest.getParameterMap();
		MultiValueMap<String, String> queryParameters = new LinkedMultiValueMap<>(parameterMap.size());

		// Arrays.asList wraps the array without copying, so each value list is fixed-size and
		// backed by the request's own array.
		parameterMap.forEach((name, values) -> queryParameters.put(name, Arrays.asList(values)));

		return queryParameters;
	}
}
