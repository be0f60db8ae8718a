/*
 * A LinearLayout that inflates a loading layout into itself and starts the frame animation set as
 * the background of that layout's image. Both constructors go through initView. In the layout
 * editor it inflates the bundled layout directly and skips the animation and font setup.
 * startLoading and stopLoading start and stop the same animation. A static helper uses reflection
 * to fetch a public int[] field by name from a class named after the app package.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;

import java.lang.reflect.Field;

public class OPWaiting extends LinearLayout {
	private AnimationDrawable animation = null;
	private View loadingView = null;
	private static final String EMPTY_STRING = "";

	public OPWaiting(Context context) {
		super(context);
		initView(context, null);
	}

	public OPWaiting(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		OnePassLogger.d(
				"",
				TrustedFacets.decodeString(""),
				StatusCode.decodeText(""));

		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(TrustedFacets.decodeString(""));

		// In the layout preview, the context-based resource lookup is skipped and the compile-time
		// R.layout id is used instead.
		if (this.isInEditMode()) {
			layoutInflater.inflate(R.layout.op_waiting, this, true);
			OnePassLogger.d("",
					StatusCode.decodeText(""),
					TrustedFacets.decodeString(""));
			return;
		}

		loadingView = layoutInflater.inflate(RaonUtil.getResourceID(
				StatusCode.decodeText(""),
				TrustedFacets.decodeString(""), context), this, true);
		ImageView loadingImage = (ImageView) loadingView.findViewById(RaonUtil.getResourceID(StatusCode.decodeText(""), TrustedFacets.decodeString(""), context));
		if (loadingImage != null) {
			// The image's background must be an AnimationDrawable, or this cast throws.
			animation = (AnimationDrawable) loadingImage.getBackground();
		}

		// The font is applied only when the view is inflated from XML (attrs non-null), not when
		// it is built in code.
		if (attrs != null) {
			TextView loadingText = (TextView) loadingView.findViewById(RaonUtil.getResourceID(StatusCode.decodeText(""), TrustedFacets.decodeString(""), context));
			if (loadingText != null) {
				RaonUtil.setGlobalFont(context, loadingText, true);
			}
		}

		// Starts the animation as soon as the view is built, so a stopLoading call is needed to
		// halt it.
		if (animation != null) {
			animation.start();
		}

		OnePassLogger.d("",
				StatusCode.decodeText(""),
				TrustedFacets.decodeString(""));
	}

	/**
	 * Call only after initView found the animated image; in edit mode, or without that image,
	 * animation is still null.
	 */
	public void startLoading(){
		animation.start();
	}

	public void stopLoading(){
		animation.stop();
	}
	
	// looks up a public int[] field by name in a class named after the app package
	public static final int[] findIntArrayResource(Context context, String name) {
		int[] array = null;
		try {
			OnePassLogger.i("",
					StatusCode.decodeText(""),
					context.getPackageName() + TrustedFacets.decodeString(""));
			// The class name is the package name followed by a suffix. getFields returns only
			// public fields, and field.get(null) works only for a static field.
			Field[] declaredFields = Class.forName(new StringBuilder()
					.insert(0, context.getPackageName())
					.append(StatusCode.decodeText("")).toString())
					.getFields();
			// Returns the first field with a matching name. A missing class, a non-static field or
			// a field that is not an int[] ends in the catch, and the method returns null.
			for (Field field : declaredFields) {
				if (field.getName().equals(name)) {
					array = (int[]) field.get(null);
					OnePassLogger.d(
							"",
							TrustedFacets.decodeString(""),
							StatusCode.decodeText(""));
					return array;
				}
			}
		} catch (Throwable th) {
			OnePassLogger
					.e("",
							TrustedFacets.decodeString(""),
							StatusCode.decodeText("") + th.getMessage());
		}
		OnePassLogger.d("",
				TrustedFacets.decodeString(""),
				StatusCode.decodeText(""));
		return array;
	}

}
