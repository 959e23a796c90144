/*
 * Tracks whether the active connection is mobile data, and which MCC/MNC it belongs to. init()
 * wires three change sources to updateMobileNetworkInfo: the shared NetworkObservable, the
 * telephony data-connection listener and, from API 22, subscription changes. Each change rebuilds
 * a fresh reading in getNetworkInfo, copies it into one shared snapshot and hands that snapshot to
 * the delegate. init() must come before any update, and uninit() detaches the listeners again.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import tv.ip.my.util.NetworkObservable;

public class MobileNetworkManager implements Observer {
	private SubscriptionManager subscriptionManager = null;
	private TelephonyManager telephonyManager = null;
	private NetworkInfo networkInfo = null;
	private ConnectivityManager connectivityManager = null;
	private PhoneStateListener phoneStateListener = null;
	private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsChangedListener = null;

	/**
	 * Single shared snapshot, created in init() and overwritten in place by
	 * updateMobileNetworkInfo. The delegate receives this same object on every change.
	 */
	private MobileNetworkInfo mobileNetworkInfo = null;


	public interface MobileNetworkEvents {
		public void onNetworkChanged(MobileNetworkInfo mobileNetworkInfo);
	}

	/**
	 * isTrustable marks that the MCC/MNC can be tied to one subscription, or to several that all
	 * report the same pair. The no-argument constructor leaves every field false or zero.
	 */
	public class MobileNetworkInfo {
		private boolean isMobile = false;
		private boolean isTrustable = false;
		private int mcc = 0;
		private int mnc = 0;

		public MobileNetworkInfo() {
		}

		public MobileNetworkInfo(boolean isMobile, boolean isTrustable, int mcc, int mnc) {
			this.isMobile = isMobile;
			this.isTrustable = isTrustable;
			this.mcc = mcc;
			this.mnc = mnc;
		}

		/**
		 * This overloads rather than overrides Object.equals, so it applies only when the
		 * argument's static type is MobileNetworkInfo; collections and Object-typed calls use
		 * identity. A null argument throws.
		 */
		public boolean equals(MobileNetworkInfo info2) {
			return (isMobile == info2.isMobile &&
					isTrustable == info2.isTrustable &&
					mcc == info2.mcc &&
					mnc == info2.mnc);
		}

		public void copy(MobileNetworkInfo info2){
			isMobile = info2.isMobile;
			isTrustable = info2.isTrustable;
			mcc = info2.mcc;
			mnc = info2.mnc;
		}

		/**
		 * Returns a detached instance, so later in-place updates of the shared snapshot do not
		 * show through it.
		 */
		public MobileNetworkInfo getCopy(){
			MobileNetworkInfo info2 = new MobileNetworkInfo();
			info2.copy(this);
			return info2;
		}

		public boolean isMobile() {
			return isMobile;
		}

		public void setMobile(boolean mobile) {
			isMobile = mobile;
		}

		public boolean isTrustable() {
			return isTrustable;
		}

		public void setTrustable(boolean trustable) {
			isTrustable = trustable;
		}

		public int getMcc() {
			return mcc;
		}

		public void setMcc(int mcc) {
			this.mcc = mcc;
		}

		public int getMnc() {
			return mnc;
		}

		public void setMnc(int mnc) {
			this.mnc = mnc;
		}
	}

	public class NetworkOperator {
		public int mcc = 0;
		public int mnc = 0;

		public NetworkOperator(int mcc, int mnc) {
			this.mcc=mcc;
			this.mnc=mnc;
		}

		public boolean equals(NetworkOperator info2) {
			return (mcc == info2.mcc && mnc == info2.mnc);
		}
	}


	private Context context;
	private MobileNetworkEvents delegate;


	public MobileNetworkManager(Context context, MobileNetworkEvents delegate) {
		this.context = context;
		this.delegate = delegate;
	}


	/**
	 * Registers all listeners, each routed to updateMobileNetworkInfo. It returns a fresh reading,
	 * not the shared snapshot. The snapshot stays at false/zero until the first change event.
	 */
	public MobileNetworkInfo init() {
		NetworkObservable.getInstance().addObserver(this);

		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(Build.VERSION.SDK_INT >= 22) {
			subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		}

		mobileNetworkInfo = new MobileNetworkInfo(false, false, 0, 0);

		// Exceptions from the update are swallowed so that none escapes into the telephony
		// callback.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onDataConnectionStateChanged(int state) {
				try {
					updateMobileNetworkInfo();
				}
				catch (Exception e) {

				}
			}
		};

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		if(android.os.Build.VERSION.SDK_INT >= 22) {
			subscriptionsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
				@Override
				public void onSubscriptionsChanged() {
					try {
						updateMobileNetworkInfo();
					}
					catch (Exception e) {}
				}
			};

			subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsChangedListener);
		}

		return getNetworkInfo();
	}

	/**
	 * Each step is guarded on its own, so one failure does not skip the rest. connectivityManager
	 * and subscriptionManager stay set after this call.
	 */
	public void uninit() {
		try {
			NetworkObservable.getInstance().deleteObserver(this);
		}
		catch (Exception e) {

		}

		try {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e) {

		}

		phoneStateListener = null;
		telephonyManager = null;

		if(Build.VERSION.SDK_INT >= 22) {
			try {
				subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionsChangedListener);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Starts as not mobile but trustable, then narrows by API level. The mobile flag comes from
	 * the active connection type, but it is cleared again whenever no usable subscription or
	 * operator is found.
	 */
	public MobileNetworkInfo getNetworkInfo() {
		MobileNetworkInfo mobileNetworkInfo2 = new MobileNetworkInfo(false, true, 0, 0);

		if(connectivityManager != null) {
			networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				mobileNetworkInfo2.setMobile(true);
			}
		}

		if(Build.VERSION.SDK_INT >= 22) {
			if(Build.VERSION.SDK_INT >= 24) {
				// API 24 and up: only the default data subscription counts. An invalid id or
				// missing info marks the network as not mobile and leaves MCC/MNC at zero.
				int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();

				if(dataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
					SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(dataSubId);

					if(subscriptionInfo != null) {
						mobileNetworkInfo2.setTrustable(true);
						mobileNetworkInfo2.setMcc(subscriptionInfo.getMcc());
						mobileNetworkInfo2.setMnc(subscriptionInfo.getMnc());
					}
					else {
						mobileNetworkInfo2.setMobile(false);
					}
				}
				else {
					mobileNetworkInfo2.setMobile(false);
				}
			}
			else if(Build.VERSION.SDK_INT >= 22) { // Android 5.1 and Android 6
				// API 22 and 23 offer no default-data lookup here, so a single active SIM is taken
				// as the data SIM.
				List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

				if(subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
					if(subscriptionInfoList.size() == 1) {
						SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionInfoList.get(0).getSubscriptionId());

						if(subscriptionInfo != null) {
							mobileNetworkInfo2.setTrustable(true);
							mobileNetworkInfo2.setMcc(subscriptionInfo.getMcc());
							mobileNetworkInfo2.setMnc(subscriptionInfo.getMnc());
						}
						else {
							mobileNetworkInfo2.setMobile(false);
						}
					}
					else {
						// With several SIMs the first one's MCC/MNC is reported, and it is trusted
						// only if all of them match. Each SIM is compared with the previous one,
						// and that chain of equalities means all are equal. For example, 123/45
						// with 123/45 is trustable, while 123/45 with 123/46 is not but still
						// reports 123/45.
						mobileNetworkInfo2.setTrustable(false);

						boolean equalsMCCMNC = true;
						int lastMcc = subscriptionInfoList.get(0).getMcc();
						int lastMnc = subscriptionInfoList.get(0).getMnc();
						mobileNetworkInfo2.setMcc(subscriptionInfoList.get(0).getMcc());
						mobileNetworkInfo2.setMnc(subscriptionInfoList.get(0).getMnc());

						for(SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
							if(lastMcc != subscriptionInfo.getMcc() || lastMnc != subscriptionInfo.getMnc()) {
								equalsMCCMNC = false;
							}

							lastMcc = subscriptionInfo.getMcc();
							lastMnc = subscriptionInfo.getMnc();
						}

						if(equalsMCCMNC) {
							mobileNetworkInfo2.setTrustable(true);
						}
					}
				}
				else {
					mobileNetworkInfo2.setMobile(false);
				}
			}
		}
		else {
			// Below API 22 the operator string is split after three characters, so "12345" gives
			// MCC 123 and MNC 45, and the result is never trustable. A parse failure leaves both
			// at zero but keeps the mobile flag.
			mobileNetworkInfo2.setTrustable(false);

			String networkOperator = telephonyManager.getNetworkOperator();

			if (networkOperator != null && !networkOperator.isEmpty() && !networkOperator.equalsIgnoreCase("null")) {
				try {
					int mcc = Integer.parseInt(networkOperator.substring(0, 3));
					int mnc = Integer.parseInt(networkOperator.substring(3));

					mobileNetworkInfo2.setMcc(mcc);
					mobileNetworkInfo2.setMnc(mnc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mobileNetworkInfo2.setMobile(false);
			}
		}

		return mobileNetworkInfo2;
	}

	/**
	 * Copies into the shared snapshot instead of replacing it, so every holder of that object sees
	 * the new values. The delegate is notified on every call, even when nothing changed. Before
	 * init() the snapshot is null and this throws.
	 */
	public void updateMobileNetworkInfo() throws Exception {
		mobileNetworkInfo.copy(getNetworkInfo());

		if(delegate != null) {
			delegate.onNetworkChanged(mobileNetworkInfo);
		}
	}


	/**
	 * Called by NetworkObservable. The payload is ignored and errors are swallowed.
	 */
	@Override
	public void update(Observable o, Object data) {
		try {
			updateMobileNetworkInfo();
		}
		catch (Exception e) {

		}
	}

}
