/*
 * Collects one or more receipt photos and returns them to its caller. On every resume run() either
 * shows a one-time tutorial or, while no photo exists yet, opens the camera screen, and update()
 * then previews the newest photo. The take_picture button adds more photos, and validate sends the
 * accumulated list back as the "files" extra that CWalletCashbackFragment reads.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.activity.TakePictureActivity;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.AsyncPhotoView;
import com.selreto.util.Selreto;
import com.selreto.util.TutorialManager.Page;
import com.selreto.util.TutorialManager.Tutorial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CWalletCashbackReceiptFragment extends SelretoFragment {

	private static final int REQUEST_SHOW_TUTORIAL = 0;
	private static final int REQUEST_TAKE_PICTURE = 1;

	/**
	 * Saved in instance state so the tutorial is shown once and not again after recreation.
	 */
	private boolean tutorialShowed;
	private List<File> files;
	private AsyncPhotoView pictureView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tutorialShowed = false;
		files = new ArrayList<File>();
		if (savedInstanceState != null) {
			tutorialShowed = savedInstanceState.getBoolean("tutorial_showed");
			@SuppressWarnings("unchecked")
			ArrayList<File> files = (ArrayList<File>) savedInstanceState.getSerializable("files");
			if (files != null) {
				this.files.addAll(files);
			}
		} else {
			// The screen view is only sent on first creation, not when the fragment is restored.
			getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet - Scan receipt");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SHOW_TUTORIAL:
				onShowTutorialResult(resultCode);
				break;

			case REQUEST_TAKE_PICTURE:
				onTakePictureResult(resultCode, data);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cwallet_cashback_receipt, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		pictureView = (AsyncPhotoView) view.findViewById(R.id.picture);

		view.findViewById(R.id.take_picture).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						takePicture();
					}
				}
				);

		view.findViewById(R.id.validate).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						validate();
					}
				}
				);
	}

	@Override
	public void onResume() {
		super.onResume();

		// run() comes first because it may start another screen; update() then redraws the preview
		// from the current list.
		run();
		update();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("tutorial_showed", tutorialShowed);
		outState.putSerializable("files", new ArrayList<>(files));
	}

	private void run() {
		if (getActivity().isFinishing()) {
			return;
		}

		if (!tutorialShowed) {
			showTutorial();
		} else if (files.isEmpty()) {
			takePicture();
		}
	}

	private void showTutorial() {
		Tutorial tutorial = new Tutorial();
		tutorial.buttonResId = R.string.tutorial_cwallet_cashback_receipt_button;
		tutorial.pages = new ArrayList<>();
		{
			Page page = new Page();
			page.titleResId = R.string.tutorial_cwallet_cashback_receipt_title;
			page.imageResId = R.drawable.img_tutorial_cwallet_cashback_receipt;
			page.messageResId = R.string.tutorial_cwallet_cashback_receipt_message;
			tutorial.pages.add(page);
		}
		Selreto.get(getContext()).getTutorialManager().showForResult(this, tutorial, REQUEST_SHOW_TUTORIAL);
	}

	private void onShowTutorialResult(int resultCode) {
		if (resultCode == Activity.RESULT_CANCELED) {
			getActivity().finish();
		} else {
			tutorialShowed = true;
		}
	}

	private void takePicture() {
		startActivityForResult(TakePictureActivity.createIntentDefaultResize(getContext()), REQUEST_TAKE_PICTURE);
	}

	private void onTakePictureResult(int resultCode, Intent data) {
		if ((resultCode == Activity.RESULT_CANCELED) || (data == null)) {
			// A cancel only ends the flow when no photo exists yet; with photos kept, the user
			// stays on the preview and can validate.
			if (files.isEmpty()) {
				getActivity().finish();
			}
		} else {
			File file = (File) data.getSerializableExtra("file");
			files.add(file);
			// An analytics event is sent for each photo that comes back.
			getSelreto().getAnalyticsHelper().sendEvent("C-wallet - Scan receipt", "Scan receipt", "Shoot");
		}
	}

	private void update() {
		String path = null;
		if (!files.isEmpty()) {
			// Shows the most recent photo, so with three files the preview uses index 2; with none
			// the path stays null.
			path = Uri.fromFile(files.get(files.size() - 1)).toString();
		}
		pictureView.setImageAsync(path, 512, 0);
	}

	private void validate() {
		Intent data = new Intent();
		// The list is copied into an ArrayList because putExtra needs a Serializable type;
		// RESULT_OK with this extra is what lets the caller move on.
		data.putExtra("files", new ArrayList<>(files));
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

}
