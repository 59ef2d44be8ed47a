package com.belberex.funtastic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belberex.funtastic.model.Pack;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.inapps.InAppsOperation;

/**
 * Offers one category (SKU "<package>.<groupID>") or all of them ("<package>.e0") through the
 * billing library. A completed purchase returns RESULT_OK with extra "item" (the groupID or "e0").
 */
public class InApp extends Activity implements InAppsClientInterface {

	private IabHelper mHelper;
	private String skuCat, skuAll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppSettings.getIDLayout("inapp"));

		// The "cat" extra is an index into AppSettings.cats; without it the first category is
		// offered, and an index outside the list throws.
		Pack cat = AppSettings.cats.get(getIntent().getIntExtra("cat", 0));
		// For example, groupID "g3" gives the SKU "<package>.g3"; skuAll differs only in the "e0"
		// suffix.
		skuCat = getPackageName() + "." + cat.groupID;
		skuAll = getPackageName() + ".e0";

		TextView txtCat = (TextView)findViewById(AppSettings.getID("txtcat"));
		txtCat.setTypeface(AppSettings.fontFutura);
		txtCat.setText(cat.displayName);

		findViewById(AppSettings.getID("btbuycat")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buy(skuCat);
			}
		});
		findViewById(AppSettings.getID("btbuyall")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buy(skuAll);
			}
		});
		findViewById(AppSettings.getID("btclose")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Kept so onActivityResult can hand the purchase result to the helper; when it is null,
		// results go to the activity as usual.
		mHelper = AppSettings.main.inAppsLib.getHelper();
		InAppsOperation op = new InAppsOperation();
		op.operation = InAppsOperation.INAPP_INFO;
		op.skus.add(skuCat);
		op.skus.add(skuAll);
		AppSettings.main.inAppsLib.doGetInAppInfo(op, this);
	}

	private void buy(String sku) {
		InAppsOperation op = new InAppsOperation();
		op.operation = InAppsOperation.INAPP_PURCHASE;
		op.skus.add(sku);
		AppSettings.main.inAppsLib.doInAppPurchase(this, op, this);
	}

	@Override
	public void onInAppsResponse(InAppsOperation operation) {
		// Both billing libraries answer on the main thread.
		if (isFinishing())
			return;
		if (operation.operation == InAppsOperation.INAPP_INFO) {
			// The library keeps one operation at a time, so buying waits for the prices' answer.
			findViewById(AppSettings.getID("btbuycat")).setEnabled(true);
			findViewById(AppSettings.getID("btbuyall")).setEnabled(true);
			// Prices only as the store gives them; none shown otherwise.
			if (operation.isOk) {
				setPrice("txtpricecat", operation.skusPrice.get(skuCat));
				setPrice("txtpriceall", operation.skusPrice.get(skuAll));
			}
		}
		else if (operation.isOk) {
			String sku = operation.skus.get(0);
			Intent data = new Intent();
			// Drops everything up to the last dot: "<package>.e0" becomes "e0", which is what
			// callers receive as "item".
			data.putExtra("item", sku.substring(sku.lastIndexOf(".") + 1));
			setResult(RESULT_OK, data);
			finish();
		}
		else {
			// As in Settings: the library's own message for its server error code off Kindle, the
			// generic text otherwise.
			new AlertDialog.Builder(this)
				.setMessage(!AppSettings.isKindle && operation.errorCode == InAppsInterface.INAPPS_SERVER_ERROR ? operation.errMsg
						: getString(AppSettings.getIDString("INAPPS_ERROR")))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
		}
	}

	/**
	 * A price the store did not return leaves the layout's own text in place.
	 */
	private void setPrice(String id, String price) {
		if (price != null)
			((TextView)findViewById(AppSettings.getID(id))).setText(price);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper claims only the request code of its own purchase flow; every other result
		// goes to the activity.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
