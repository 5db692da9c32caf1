/*
 * Opens the loyalty card editor for one retailer, but only after a repayment method check returns
 * OK. Each resume runs one step: the check until it succeeds, then the editor. A non-OK check
 * result, or any return from the editor, finishes the hosting activity. Whether the check has
 * passed is saved across recreation.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selreto.activity.CWalletLoyaltyCardEditActivity;
import com.selreto.activity.CWalletRepaymentMethodCheckActivity;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.Selreto;
import com.selreto.util.TutorialManager;

import java.io.IOException;
import java.util.ArrayList;

public class CWalletLoyaltyCardCreateFragment extends SelretoFragment {
    private Retailer retailer;
    private boolean hasRepaymentMethod;

    /**
     * Stores the retailer as JSON under the "retailer" key that onCreate parses back.
     */
    public static Bundle createArguments(Context context, Retailer retailer) {
        Bundle result = new Bundle();
        result.putString("retailer", Selreto.get(context).getMoshi().adapter(Retailer.class).toJson(retailer));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String json = getArguments().getString("retailer");
        if (json == null) {
            throw new RuntimeException("Retailer is null");
        }
        try {
            this.retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(json);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.hasRepaymentMethod = false;

        if (savedInstanceState != null) {
            this.hasRepaymentMethod = savedInstanceState.getBoolean("has_repayment_method");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the repayment check and code 1 is the loyalty card editor. Other request codes
        // go to the base class.
        switch (requestCode) {
            case 0:
                onCheckRepaymentMethodResult(resultCode);
                break;
            case 1:
                onLoyaltyCardResult();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Results arrive before onResume, so run() sees the flag set by onCheckRepaymentMethodResult
     * and opens the editor right after a passed check.
     */
    @Override
    public void onResume() {
        super.onResume();

        run();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("has_repayment_method", this.hasRepaymentMethod);
    }

    private void run() {
        // Skipped once the activity is finishing, so a failed check does not reopen a screen.
        if (!getActivity().isFinishing()) {
            if (!this.hasRepaymentMethod) {
                checkRepaymentMethod();
            } else {
                openLoyaltyCard();
            }
        }
    }

    private void checkRepaymentMethod() {
        TutorialManager.Tutorial tutorial = new TutorialManager.Tutorial();
        tutorial.buttonResId = R.string.tutorial_cwallet_repayment_method_loyalty_card_button;
        tutorial.pages = new ArrayList<TutorialManager.Page>();
        TutorialManager.Page page = new TutorialManager.Page();
        page.titleResId = R.string.tutorial_cwallet_repayment_method_loyalty_card_title;
        page.imageResId = R.drawable.img_tutorial_cwallet_repayment_method_loyalty_card;
        page.messageResId = R.string.tutorial_cwallet_repayment_method_loyalty_card_message;
        tutorial.pages.add(page);
        startActivityForResult(CWalletRepaymentMethodCheckActivity.createIntent(getContext(), tutorial), 0);
    }

    private void onCheckRepaymentMethodResult(int resultCode) {
        // Any result other than OK, cancel included, closes the screen.
        if (resultCode != Activity.RESULT_OK) {
            getActivity().finish();
        } else {
            this.hasRepaymentMethod = true;
        }
    }

    private void openLoyaltyCard() {
        startActivityForResult(CWalletLoyaltyCardEditActivity.createIntent(getContext(), this.retailer), 1);
    }

    /**
     * The editor's result code and data are ignored, and the flow always ends here.
     */
    private void onLoyaltyCardResult() {
        getActivity().finish();
    }
}
