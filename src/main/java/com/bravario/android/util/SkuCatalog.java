/*
 * Holds a fixed catalogue of subscription product IDs, each with a tier and a length in months,
 * and looks entries up by ID. InventoryTask queries the billing inventory for every catalogued ID
 * on a background thread, keeps the purchases it finds and works out a renewal time from the
 * active auto-renewing ones. Back on the main thread it calls the listener and, if the query
 * succeeded, hands that time to DataHub.updatePremium. The static initializer fills the catalogue
 * once, and the code shown afterwards only reads it.
 */
package com.bravario.android.util;

import android.os.AsyncTask;
import android.util.Pair;

import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.util.billing.BillingCallback;
import com.bravario.android.util.billing.IabException;
import com.bravario.android.util.billing.Inventory;
import com.bravario.android.util.billing.Purchase;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuCatalog
{

	private static final String tag = "SAM"+SkuCatalog.class.getSimpleName();
	private SkuCatalog() { }


	private static final Map<String, SkuInfo> skuMap = new HashMap<String, SkuInfo>();
	protected static final MathContext mathContext = new MathContext(10,RoundingMode.HALF_UP);
	static SkuInfo[] skus;
	static
		{
			// Constant comparison: always false here, so the by-chance SKUs are never used
			if ("standard".equals("bychance")) {
				skus = new SkuInfo[]
							{
							new SkuInfo(true, 16, 1, "bychancemonthly_0218"),
							new SkuInfo(true, 19, 3, "bychance3month_0218"),
							new SkuInfo(true, 18, 12, "bychanceyearly_0218")
						};
			} else {
				// Recurring or not, every entry goes into the lookup map and so into the inventory
				// query.
				skus = new SkuInfo[]
					{
						new SkuInfo(true, 16, 1, "monthly_jan_2017"),
						new SkuInfo(true, 19, 3, "3_month_feb17"),
						new SkuInfo(true, 18, 12, "annual_jan_2017"),

						new SkuInfo(false, 17, 6, "six_months_jan_2017"),

						new SkuInfo(false, 10, 1, "seasonspecial_monthly_nov2016"),
						new SkuInfo(false, 11, 3, "seasonspecial_3months_nov2016"),
						new SkuInfo(false, 12, 12, "seasonspecial1year_dec2016"),
						new SkuInfo(false, 12, 12, "seasonspecial_1year_nov2016"),

						new SkuInfo(false, 6, 1, "plus_monthly_0316" ),
						new SkuInfo(false, 8, 3, "plus_three_0411"),
						new SkuInfo(false, 7, 6, "plus_six_0411"),
						new SkuInfo(false, 6, 1, "premium_monthly_201511"),
						new SkuInfo(false, 6, 1, "premium_monthly"),
						new SkuInfo(false, 6, 1, "plus_monthly_201512")
					};
			}
			// Build map for faster lookup.
			Map<String, SkuInfo> skus_init = new HashMap<String, SkuInfo>();
			for (final SkuInfo skuInfo : skus) {
				skus_init.put( skuInfo.sku, skuInfo );
			}
			skuMap.putAll( skus_init );
		}

    /**
     * An unknown ID is logged as an error with a fresh exception and returns tier -1; getMonths
     * returns 0 in that case.
     */
    public static int getTier(final String sku) {
		final SkuInfo info = skuMap.get(sku);
		if (info != null) {
			return info.tier;
		} else {
			AppLog.logError(tag, "Product ID "+sku+" does not match any known ones!", new IllegalStateException("Unknown SKU"));
			return -1;
		}
	}

	public static int getMonths(final String sku)
		{
			final SkuInfo info = skuMap.get(sku);
			if (info != null) {
				return info.months;
			} else {
				AppLog.logError(tag, "Product ID "+sku+" does not match any known ones!", new IllegalStateException("Unknown SKU"));
				return 0;
			}
		}

	/**
	 * Constructor arguments come in the order recurring, tier, months, ID, so (true, 16, 1, ...)
	 * is a recurring one-month product in tier 16.
	 */
	public final static class SkuInfo
	{
		public final int months;
		public final String sku;
		public final int tier;
		public final boolean recurring;

		public SkuInfo(final boolean recurring, final int tier, final int months, final String sku) {
			this.recurring = recurring;
			this.tier = tier;
			this.months = months;
			this.sku = sku;
		}
	}

	/**
	 * The result's first value tells whether the query succeeded; its second is the renewal time,
	 * or null when no purchase qualifies.
	 */
	public final static class InventoryTask extends AsyncTask<Object, Void, Pair<Boolean,Date>>
	{
		protected final boolean callbackEnabled;
		protected final BillingCallback listener;

		public InventoryTask(final BillingCallback listener)
		{
			callbackEnabled = true;
			this.listener = listener;
		}

		@Override
		protected final Pair<Boolean,Date> doInBackground(Object... args)
		{
			return queryInventory();
		}

		@Override
		protected final void onPostExecute(final Pair<Boolean,Date> result)
		{
			if (callbackEnabled) {
				listener.onQueryFinished();
			}
			// After a failed query, updatePremium is not called at all.
			if (result.first) {
				DataHub.updatePremium(result.second);
			}
		}

		private Pair<Boolean,Date> queryInventory()
		{
			final ArrayList<String> validSkus = new ArrayList<String>(skuMap.keySet());
			final Purchase[] validPurchases;
			try {
				validPurchases = filterDetails( listener.queryInventory(false, null, validSkus), validSkus );
			} catch (IabException q) {
				AppLog.logError(tag, "Couldn't query inventory: "+q.result.message, q);
				return Pair.create(false, null);
			}
			return Pair.create(true, latestRenewalDate(validPurchases));
		}

		/**
		 * Collects, in validSkus order, the purchase held for each ID and skips IDs with none. The
		 * array is trimmed to the number found, so two purchases yield a two-element array.
		 */
		private static Purchase[] filterDetails(final Inventory inv, final List<String> validSkus)
		{
			final Purchase[] validPurchases = new Purchase[validSkus.size()];
			int i = 0;
			for (final String sku : validSkus) {
				final Purchase detail = inv.purchaseMap.get(sku);
				if (detail != null) {
					validPurchases[i] = detail;
					++i;
				}
			}
			if (i==validSkus.size()) {
				return validPurchases;
			} else {
				return Arrays.copyOf(validPurchases, i, Purchase[].class);
			}
		}


		// Moves each active purchase's time onto today; if that has already passed,
		// the renewal is one subscription period later. The last match wins.
		private static Date latestRenewalDate(final Purchase[] validPurchases) {
			Date statusDate = null;
			for (final Purchase detail : validPurchases) {
				if (detail.autoRenewing && detail.purchaseState == 0) {
					final Calendar now = Calendar.getInstance();
					final Calendar statusCal = Calendar.getInstance();
					statusCal.setTimeInMillis( detail.purchaseTime );
					// Keeps the purchase's time of day. Bought at 14:30 and checked at 10:00, the
					// result is 14:30 today; checked at 16:00, that time has passed, so a
					// three-month ID moves three months ahead.
					statusCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
					statusCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
					statusCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
					if (statusCal.before(now)) {
						// Flip the date
						final SkuInfo info = skuMap.get(detail.sku);
						// An ID missing from the catalogue falls back to a one-month period.
						if (info == null) {
							final IllegalStateException noSKU = new IllegalStateException("Unknown SKU");
							AppLog.logError(tag, "SKU unknown at renewal time! Assuming monthly: " + detail.sku, noSKU);
							statusCal.add(Calendar.MONTH, 1);
						} else {
							statusCal.add(Calendar.MONTH, info.months);
						}

					}
					statusDate = statusCal.getTime();
				}
			}
			return statusDate;
		}
	}

}
