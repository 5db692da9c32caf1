/*
 * Scans one barcode with the camera and returns it to the calling activity. The first decoded
 * result is put into an Intent as data (its text) and format (its barcode format), set as
 * RESULT_OK, and the activity finishes. The camera starts in onResume only when the permission is
 * already granted; otherwise it is requested with request code 0, and any result other than a
 * grant closes the screen.
 */
package com.selreto.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerFragment extends SelretoFragment
{
	private ZXingScannerView scannerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_barcode_scanner, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.scannerView = (ZXingScannerView)view.findViewById(R.id.scanner);
		this.scannerView.setResultHandler
		(
			new ZXingScannerView.ResultHandler()
			{
				public void handleResult(Result result)
				{
					onBarcodeScanned(result);
				}
			}
		);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (this.checkPermissionCamera())
		{
			this.scannerView.startCamera();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (this.hasPermissionCamera())
		{
			this.scannerView.stopCamera();
			this.scannerView.stopCameraPreview();
		}
	}

	private void onBarcodeScanned(Result result)
	{
		Intent data = new Intent();

		data.putExtra("data", result.getText());
		// BarcodeFormat is an enum and thus Serializable, so it can be stored as an extra.
		data.putExtra("format", result.getBarcodeFormat());

		this.getActivity().setResult(Activity.RESULT_OK, data);
		this.getActivity().finish();
	}

	private boolean checkPermissionCamera()
	{
		if (!this.hasPermissionCamera())
		{
			// Returns false so onResume does not start the camera now. The permission dialog
			// pauses the activity, so onResume runs again when it closes and starts the camera if
			// access was granted.
			this.requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);

			return false;
		}
		else
		{
			return true;
		}
	}

	private boolean hasPermissionCamera()
	{
		return (ContextCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    switch (requestCode)
	    {
	    	// Code 0 is the camera request made in checkPermissionCamera.
	    	case 0:
	    	{
	    		this.onRequestPermissionCameraResult(grantResults);

	    		break;
	    	}
	    	default:
	    	{
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    		break;
	    	}
	    }
	}

	private void onRequestPermissionCameraResult(int[] grantResults)
	{
		// Exactly one permission was requested, so anything but a single grant ends the screen.
		// That includes the empty array delivered when the request is interrupted.
		if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			this.getActivity().finish();
		}
	}
}
