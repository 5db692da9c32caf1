/*
 * Base screen for entering a loyalty card's name, barcode data and barcode format, leaving the
 * validate action to subclasses. onViewCreated binds the views and hooks up the scan and validate
 * buttons. A scan launches BarcodeScannerActivity with request code 0, and onActivityResult copies
 * the returned text and converted format into the fields. The spinner position maps to
 * BARCODE_FORMATS by index, and setBarcodeFormat and getBarcodeFormat translate between the two.
 * Both need the views bound by onViewCreated first.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.selreto.activity.BarcodeScannerActivity;
import com.selreto.api.model.Barcode;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ZXingFormatHelper;

public abstract class AbstractLoyaltyCardEditFragment extends SelretoFragment {

    /**
     * Each entry lines up by position with the spinner labels of R.array.barcodes. Position 0 is
     * null, meaning no format. Reordering one list without the other makes getBarcodeFormat return
     * the wrong format.
     */
    private static final Barcode.Format[] BARCODE_FORMATS = new Barcode.Format[] {
            null,
            Barcode.Format.AZTEC,
            Barcode.Format.CODABAR,
            Barcode.Format.CODE39,
            Barcode.Format.CODE93,
            Barcode.Format.CODE128,
            Barcode.Format.DATAMATRIX,
            Barcode.Format.EAN8,
            Barcode.Format.EAN13,
            Barcode.Format.INTERLEAVED2OF5,
            Barcode.Format.ITF14,
            Barcode.Format.PDF417,
            Barcode.Format.QRCODE,
            Barcode.Format.RSS14,
            Barcode.Format.UPCA,
            Barcode.Format.UPCE
    };

    /**
     * These views are bound in onViewCreated and stay null until then.
     */
    protected EditText nameView;
    protected EditText barcodeDataView;
    private Spinner barcodeFormatView;

    public AbstractLoyaltyCardEditFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty_card_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = (EditText) view.findViewById(R.id.name);

        barcodeDataView = (EditText) view.findViewById(R.id.barcode_data);

        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan();
            }
        });

        barcodeFormatView = (Spinner) view.findViewById(R.id.barcode_format);
        // The labels come from R.array.barcodes, whose positions getBarcodeFormat maps through
        // BARCODE_FORMATS.
        ArrayAdapter<CharSequence> barcodeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.barcodes, android.R.layout.simple_spinner_item);
        barcodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barcodeFormatView.setAdapter(barcodeAdapter);

        view.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidateClick();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one scan() uses, and every other code is passed to the superclass.
        switch (requestCode) {
            case 0:
                // A cancelled scan or missing result data leaves the fields untouched.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onScanResult(data);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    protected void scan() {
        // Records a screen view before launching the scanner for a result.
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Loyalty card - Scan barcode");
        Intent intent = new Intent(getContext(), BarcodeScannerActivity.class);
        startActivityForResult(intent, 0);
    }

    private void onScanResult(Intent data) {
        // The scanner returns the text under "data" and a ZXing BarcodeFormat under "format". The
        // format is converted to this app's Barcode.Format before being selected.
        barcodeDataView.setText(data.getStringExtra("data"));
        Barcode.Format format = ZXingFormatHelper.zxingToSelreto((BarcodeFormat) data.getSerializableExtra("format"));
        setBarcodeFormat(format);
    }

    protected void setBarcodeFormat(Barcode.Format barcodeFormat) {
        // Stays at position 0 (no format) when the format is null or absent from the table. For
        // example, CODE128 is found at index 5 and selects position 5.
        int index = 0;
        if (barcodeFormat != null) {
            for (int i = 0; i < BARCODE_FORMATS.length; i++) {
                if (barcodeFormat.equals(BARCODE_FORMATS[i])) {
                    index = i;
                    break;
                }
            }
        }
        barcodeFormatView.setSelection(index);
    }

    protected Barcode.Format getBarcodeFormat() {
        // Converts the selected position back to a format, so position 0 gives null and position 5
        // gives CODE128.
        return BARCODE_FORMATS[barcodeFormatView.getSelectedItemPosition()];
    }

    /**
     * Runs when the validate button is clicked. Subclasses read nameView, barcodeDataView and
     * getBarcodeFormat here.
     */
    protected abstract void onValidateClick();

}
