/*
 * Shows a loyalty card: its name, a barcode drawn from the code, and the code as text. The views
 * are bound in onViewCreated, so update may only be called after that.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ZXingBarcodeView;

public class LoyaltyCardBaseFragment extends SelretoFragment {
	private TextView name;
	private ZXingBarcodeView barcode;
	private TextView code;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loyalty_card_base, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		name = (TextView) view.findViewById(R.id.name);
		barcode = (ZXingBarcodeView) view.findViewById(R.id.barcode);
		code = (TextView) view.findViewById(R.id.code);
	}

	/**
	 * The same code string is both drawn as a barcode in the given format and shown as plain text
	 * beneath it.
	 */
	public void update(String fName, String fCode, BarcodeFormat fFormat) {
		name.setText(fName);
		barcode.setBarcode(fCode, fFormat);
		code.setText(fCode);
	}
}
