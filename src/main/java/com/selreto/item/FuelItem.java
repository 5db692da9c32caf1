/*
 * Fuel price row showing the fuel name, when its price was last updated and the price itself, on a
 * normal or highlighted background. FuelHelper turns the type and price into text using the app
 * resources, and the date manager from Selreto.get formats the update time.
 */
package com.selreto.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.model.Fuel;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.FuelHelper;
import com.selreto.util.Selreto;

public class FuelItem extends AdapterItem {
  private final TextView nameView;
  private final TextView updatedAtView;
  private final TextView priceView;

  public FuelItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_fuel, parent);
    nameView = (TextView) findViewById(R.id.name);
    updatedAtView = (TextView) findViewById(R.id.updated_at);
    priceView = (TextView) findViewById(R.id.price);
  }

  public void update(final Fuel fuel, final boolean highlighted) {
    // The background is set on every update, so a recycled row that was highlighted goes back to
    // normal.
    getView().setBackgroundResource(highlighted ? R.drawable.bkg_fuel_highlighted : R.drawable.bkg_fuel_normal);
    nameView.setText(FuelHelper.convertTypeToName(fuel.type, getContext().getResources()));
    updatedAtView.setText(getContext().getString(R.string.item_fuel_updated_at,
      Selreto.get(getContext()).getDateManager().format(fuel.updatedAt)));
    priceView.setText(FuelHelper.convertPriceToString(fuel.price.value, getContext().getResources()));
  }
}
