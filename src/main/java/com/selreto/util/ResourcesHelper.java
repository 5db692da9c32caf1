/*
 * Reads a float value resource through a TypedValue, resolving references to other resources.
 */
package com.selreto.util;

import android.content.res.Resources;
import android.util.TypedValue;

public final class ResourcesHelper
{

	public static float getFloat(Resources resources, int resId)
	{
		TypedValue typedValue = new TypedValue();
		resources.getValue(resId, typedValue, true);
		return typedValue.getFloat();
	}

}
