package com.dordalia;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * On a device the system class loader holds the framework; under Robolectric it holds an
 * uninstrumented copy. A Resources made without a class loader, as appcompat's TintResources is
 * (MenuPage's), would inflate class-named drawables such as a ProgressBar's from that copy, and
 * fail. Such a Resources gets the sandbox's loader instead. Named in robolectric.properties.
 */
@Implements(Resources.class)
public class SandboxResources extends ShadowResources {

	@RealObject
	private Resources resources;

	@Implementation
	protected void __constructor__(ClassLoader classLoader) {
		Shadow.invokeConstructor(Resources.class, resources, ClassParameter.from(ClassLoader.class,
				classLoader != null ? classLoader : SandboxResources.class.getClassLoader()));
	}
}
