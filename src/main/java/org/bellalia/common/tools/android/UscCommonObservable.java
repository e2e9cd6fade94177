/*
 * An empty subclass of UscObservable that adds no members of its own.
 */
package org.bellalia.common.tools.android;

import com.belrorel.agent.commons.tools.UscObservable;

public class UscCommonObservable extends UscObservable {
}
