/*
 * Runs an in-app purchase checkout screen: it reads the app and item ids from the launching
 * intent, logs the user in, checks for an existing purchase unless told not to, fetches product
 * details, and shows the accepted payment options. After that it hands off to a card gateway,
 * billing, credit or mobile-bank activity, and finalizes the purchase when that activity comes
 * back. Background work runs as Task subclasses on a RealtimeTaskExecutor; each task holds the
 * activity and writes straight into its fields. Three preparation flags (product, credit, billing)
 * record whether each load is not started, running or done, so a rebuild or restored state skips
 * finished loads. Every outcome leaves through returnSuccess or returnError, which set a
 * result-code extra and finish.
 */
package com.lannedor.market.payment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannedor.account.LoginResult;
import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.data.CardDataSource;
import com.lannedor.market.dialog.GetMobileBankDialog;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.Card;
import com.lannedor.market.user.User;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.market.view.TextViewEx;

import java.util.ArrayList;
import java.util.List;

public class PaymentActivity extends BasePaymentActivity {
	static final String LOG_TAG = "Cando2";

	// Result codes
	public static final int RESULT_ERROR_UNKNOWN = 0;
	/**
	 * These values travel in the EXTRA_OUT_RESULT_CODE extra. The activity result itself is
	 * RESULT_OK for errors and success alike, so callers must read the extra to tell them apart.
	 */
	public static final int RESULT_ERROR_NETWORK = 1;
	public static final int RESULT_ERROR_SERVER = 2;
	/**
	 * StartPurchaseTask also reports an already-owned item with this code, passing the stored
	 * invoice, data and signature.
	 */
	public static final int RESULT_PURCHASED = 3;
	public static final int RESULT_INVALID_ITEM = 4;
	public static final int RESULT_ALREADY_PURCHASED = 5;

	// Extras
	public static final String EXTRA_IN_APP_ID = "app-id";
	public static final String EXTRA_IN_ITEM_ID = "item-id";
	public static final String EXTRA_IN_DEVELOPER_PAYLOAD = "dev-payload";
	/**
	 * Read with a default of 0. When it equals the mobile-bank method, prepareLayout skips the
	 * option screen and goes straight to mobile-bank payment.
	 */
	public static final String EXTRA_IN_DEFAULT_PAY_METHOD = "def_pay_method";
	/**
	 * When present, its boolean decides whether StartPurchaseTask skips the checkPurchased call;
	 * when absent, purchasedChecked stays false.
	 */
	public static final String EXTRA_IN_FLAG_PURCHASES_CHECKED = "purchase_checked";

	public static final String EXTRA_OUT_RESULT_CODE = "result-code";
	public static final String EXTRA_OUT_INVOICE_ID = "invoice-id";
	/**
	 * This extra and the signature extra are added only when the service returned non-empty
	 * strings.
	 */
	public static final String EXTRA_OUT_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String EXTRA_OUT_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Keys for the intent sent to the mobile-bank app; PayByMBankTask writes the same keys as
	 * string literals, so a rename here must be made there too.
	 */
	static final String MBANK_EXTRA_IN_MERCHANT_ID = "merchantId";
	static final String MBANK_EXTRA_IN_AMOUNT = "amount";
	static final String MBANK_EXTRA_IN_DESC = "desc";
	static final String MBANK_EXTRA_IN_PAY_REF = "payRef";
	static final String MBANK_EXTRA_IN_APP_ID = "appCode";
	static final String MBANK_EXTRA_IN_ITEM_ID = "itemCode";

	/**
	 * Both keys must be present in the mobile-bank result, or the purchase ends with
	 * RESULT_ERROR_UNKNOWN.
	 */
	static final String MBANK_EXTRA_OUT_TXN_REF = "txnRef";
	static final String MBANK_EXTRA_OUT_RESULT_CODE = "responseCode";

	// Request codes
	static final int REQID_ASK_REG = 1001;
	/**
	 * Each request code is registered with setReadyToGetActivityResults in both onCreate and
	 * onConfigurationChanged, and handled in onActivityResult; a new code needs all three places.
	 */
	static final int REQID_PAY_SHETAB = 1002;
	static final int REQID_PAY_ASR = 1003;
	static final int REQID_PAY_BILL = 1004;
	static final int REQID_MANAGE_CARDS = 1005;
	static final int REQID_ACTIVATE_BILL = 1006;
	static final int REQID_PAY_MBANK = 1007;
	static final int REQID_SHOW_FACTOR = 1008;
	static final int REQID_PURCHASE_CREDIT = 1009;

	// Layout views
	View lytLoading;
	/**
	 * View fields are rebound by initLayout after every setContentView, so they always refer to
	 * the current layout.
	 */
	TextView txtLoadingText;
	ImageView imgProductLogo;
	TextView txtDescription;
	TextView txtAmount;
	TextView txtCredit;
	View lytPayShetab;
	Button btnShetab, btnPayBill, btnCando, btnPayMBank;
	ImageButton btnSelectCard;
	View lytPayAsr;

	// Other objects
	RealtimeTaskExecutor taskExecutor;
	/**
	 * Every service call made by the tasks goes through this proxy.
	 */
	InappServiceProxy inappProxy;
	/**
	 * Created during construction on the activity's thread. PayByMBankTask posts to it to start
	 * the mobile-bank activity from there.
	 */
	Handler handler = new Handler();

	// Intent data
	String appId;
	String itemId;
	String developerPayload;

	// Web Service data
	String refNo;
	/**
	 * Product fields are filled by StartPurchaseTask from preparePurchase and saved only once
	 * productPreparation is DONE; refNo above is the payment reference from saveTempPurchase,
	 * later passed to the gateway and to finalizePurchase.
	 */
	String productType;
	String productDesc;
	String productIconUrl;
	String productAmount;
	/**
	 * A value of -1 read from SystemPrefs makes prepareLayout fetch the credit;
	 * LoadCreditInfoTask.onFinish treats any negative value as unknown and shows empty text.
	 */
	int userCredit;
	/**
	 * Raw list of Integer method ids from preparePurchase; prepareLayout dereferences it, so it
	 * must be set before that method runs.
	 */
	ArrayList acceptedPaymentMethods;

	/**
	 * Set from the mobile-bank result and forwarded to the factor screen as ExInvoiceId.
	 */
	String txnRefCode;
	/**
	 * Created on first need and reused on later taps.
	 */
	GetMobileBankDialog dlgGetMBank;

	// Layout data
	PopupWindow cardsPopupWindow;
	PopupWindow gatewayPopupWindow;

	// Flags
	static final int PREPARATION_NONE = 0;
	/**
	 * Tasks write the literal numbers: 1 (DOING) in onStart and 2 (DONE) at the end of a
	 * successful onExecute.
	 */
	static final int PREPARATION_DOING = 1;
	static final int PREPARATION_DONE = 2;
	int productPreparation = PREPARATION_NONE;
	int creditPreparation = PREPARATION_NONE;
	int billingPreparation = PREPARATION_NONE;
	/**
	 * Decides whether the bill button pays directly or opens the activation screen first.
	 */
	boolean isBillEnabled = false;
	/**
	 * Null means "pay by other cards", in which case no CardId extra is sent to the gateway.
	 */
	Card selectedCard = null;
	/**
	 * Replaced in prepareLayout by the first card-gateway method found in acceptedPaymentMethods.
	 */
	int selectedGateway = 1;
	int defaultPaymentMethod = 0;

	// set when the caller has already checked for an existing purchase
	boolean purchasedChecked = false;

	/**
	 * Setup runs only when both ids are non-null and at least one of them is non-empty. For
	 * example, appId "" with itemId "x" passes, while two empty strings, or a null id, end at once
	 * with RESULT_ERROR_UNKNOWN. Product preparation starts only if it is neither done nor running
	 * after state restore.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appId = getIntent().getStringExtra(EXTRA_IN_APP_ID);
		itemId = getIntent().getStringExtra(EXTRA_IN_ITEM_ID);

		Log.i(LOG_TAG, "Start Payment appId=" + appId + " itemId=" + itemId);

		if ((appId != null && itemId != null) &&
				(appId.length() != 0 || itemId.length() != 0)) {
			developerPayload = getIntent().getStringExtra(EXTRA_IN_DEVELOPER_PAYLOAD);
			defaultPaymentMethod = getIntent().getIntExtra(EXTRA_IN_DEFAULT_PAY_METHOD,0);
			if (getIntent().hasExtra(EXTRA_IN_FLAG_PURCHASES_CHECKED)) {
				purchasedChecked = getIntent().getBooleanExtra(EXTRA_IN_FLAG_PURCHASES_CHECKED,false);
			}
			// initLayout must run before prepareLayout, because prepareLayout writes to the view
			// fields it binds.
			initLayout();
			if (inappProxy == null) inappProxy = InappServiceProxy.newInstance();
			if (taskExecutor == null)
				taskExecutor = new RealtimeTaskExecutor("PaymentActivity", 1, 4);
			// Restoring the flags lets a recreated activity whose product data was saved as DONE
			// rebuild the screen without calling the service again.
			loadState(savedInstanceState);

			if (productPreparation == PREPARATION_DONE) {
				// nothing to do, everything is ready
				prepareLayout();
			} else if (productPreparation != PREPARATION_DOING) {
				// start preparation
				taskExecutor.execute(new StartPurchaseTask(this));
			}

			setReadyToGetActivityResults(REQID_ASK_REG);
			setReadyToGetActivityResults(REQID_PAY_SHETAB);
			setReadyToGetActivityResults(REQID_PAY_ASR);
			setReadyToGetActivityResults(REQID_PAY_BILL);
			setReadyToGetActivityResults(REQID_MANAGE_CARDS);
			setReadyToGetActivityResults(REQID_ACTIVATE_BILL);
			setReadyToGetActivityResults(REQID_PAY_MBANK);
			setReadyToGetActivityResults(REQID_SHOW_FACTOR);
			setReadyToGetActivityResults(REQID_PURCHASE_CREDIT);
		} else {
			returnError(RESULT_ERROR_UNKNOWN);
		}
	}

	/**
	 * Rebuilds the screen in place with the same steps as onCreate, except that saved state is not
	 * reloaded. The rebuild is bracketed by setWaitToGetActivityResults and
	 * setReadyToGetActivityResults for every request code.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setWaitToGetActivityResults(REQID_ASK_REG);
		setWaitToGetActivityResults(REQID_PAY_SHETAB);
		setWaitToGetActivityResults(REQID_PAY_ASR);
		setWaitToGetActivityResults(REQID_PAY_BILL);
		setWaitToGetActivityResults(REQID_MANAGE_CARDS);
		setWaitToGetActivityResults(REQID_ACTIVATE_BILL);
		setWaitToGetActivityResults(REQID_PAY_MBANK);
		setWaitToGetActivityResults(REQID_SHOW_FACTOR);
		setWaitToGetActivityResults(REQID_PURCHASE_CREDIT);

		// setContentView replaces every view, so prepareLayout is rerun when data is ready. If the
		// product task is still running, its onFinish calls prepareLayout against the new views.
		initLayout();
		if (inappProxy == null) inappProxy = InappServiceProxy.newInstance();
		if (taskExecutor == null)
			taskExecutor = new RealtimeTaskExecutor("PaymentActivity", 1, 4);

		if (productPreparation == PREPARATION_DONE) {
			// nothing to do, everything is ready
			prepareLayout();
		} else if (productPreparation != PREPARATION_DOING) {
			// start preparation
			taskExecutor.execute(new StartPurchaseTask(this));
		}
		
		setReadyToGetActivityResults(REQID_ASK_REG);
		setReadyToGetActivityResults(REQID_PAY_SHETAB);
		setReadyToGetActivityResults(REQID_PAY_ASR);
		setReadyToGetActivityResults(REQID_PAY_BILL);
		setReadyToGetActivityResults(REQID_MANAGE_CARDS);
		setReadyToGetActivityResults(REQID_ACTIVATE_BILL);
		setReadyToGetActivityResults(REQID_PAY_MBANK);
		setReadyToGetActivityResults(REQID_SHOW_FACTOR);
		setReadyToGetActivityResults(REQID_PURCHASE_CREDIT);
	}

	/**
	 * Shuts the executor down together with the activity, since every task keeps a direct
	 * reference to it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.taskExecutor != null)
			this.taskExecutor.forceShutdown();
	}

	void initLayout() {
		setContentView(R.layout.pay_step0);

		lytLoading = this.findViewById(R.id.lytLoading);
		imgProductLogo = (ImageView) this.findViewById(R.id.imgProductLogo);
		txtDescription = (TextView) this.findViewById(R.id.txtDescription);
		txtAmount = (TextView) this.findViewById(R.id.txtAmount);
		btnShetab = (Button) this.findViewById(R.id.btnShetab);
		btnSelectCard = (ImageButton) this.findViewById(R.id.btnSelectCard);
		btnCando = (Button) this.findViewById(R.id.btnCando);
		btnPayMBank = (Button) this.findViewById(R.id.btnPayMBank);
		btnPayBill = (Button) this.findViewById(R.id.btnPayBill);
		txtCredit = (TextView) this.findViewById(R.id.txtCredit);
		txtLoadingText = (TextView) this.findViewById(R.id.txtLoadingText);
		lytPayShetab = this.findViewById(R.id.lytPayShetab);
		lytPayAsr = this.findViewById(R.id.lytPayAsr);

	}

	/**
	 * Each preparation flag is always saved, and its data only when that flag is DONE. loadState
	 * mirrors these keys exactly.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("productPreparation", productPreparation);
		if (productPreparation == PREPARATION_DONE) {
			outState.putString("productType", productType);
			outState.putString("productAmount", productAmount);
			outState.putString("productDesc", productDesc);
			outState.putString("iconUrl", productIconUrl);
			outState.putIntegerArrayList("acceptedPaymentMethods", acceptedPaymentMethods);
		}

		outState.putInt("creditPreparation", creditPreparation);
		if (creditPreparation == PREPARATION_DONE) {
			outState.putInt("userCredit", userCredit);
		}

		outState.putInt("billingPreparation", billingPreparation);
		if (billingPreparation == PREPARATION_DONE) {
			outState.putBoolean("isBillEnabled",isBillEnabled);
		}

	}

	/**
	 * Null on a first launch. A missing key leaves that flag and its data at the field defaults.
	 */
	void loadState(Bundle savedState) {

		if (savedState == null)
			return;

		if (savedState.containsKey("productPreparation")) {
			productPreparation = savedState.getInt("productPreparation");

			if (productPreparation == PREPARATION_DONE) {
				productType = savedState.getString("productType");
				productAmount = savedState.getString("productAmount");
				productDesc = savedState.getString("productDesc");
				productIconUrl = savedState.getString("iconUrl");
				acceptedPaymentMethods = savedState.getIntegerArrayList("acceptedPaymentMethods");
			}
		}

		if (savedState.containsKey("creditPreparation")) {
			creditPreparation = savedState.getInt("creditPreparation");
			if (creditPreparation == PREPARATION_DONE)
				userCredit = savedState.getInt("userCredit");
		}

		if (savedState.containsKey("billingPreparation")) {
			billingPreparation = savedState.getInt("billingPreparation");
			if (billingPreparation == PREPARATION_DONE)
				isBillEnabled = savedState.getBoolean("isBillEnabled");
		}

	}

	/**
	 * Requires productPreparation DONE and a non-null acceptedPaymentMethods list. Shows only the
	 * buttons whose method the server accepts, fills product and credit text, and starts credit
	 * and billing loads if needed.
	 */
	void prepareLayout() {

        // In mobile-bank-only mode, none of the option views are set up; the mobile-bank click
        // handler is invoked directly instead.
        if ( defaultPaymentMethod != PaymentMethod.MBANK_TEJARAT) {

            boolean lhasShetab = false;

            //  Move the Shetab layout when mobile bank payment is available
            if (AppUtil.isTejaratMobileBankPaymentAvailable(PaymentActivity.this)) {
                switchPaymentMethodView();
            }
            //  Payment buttons visibilities
            lytPayAsr.setVisibility(acceptedPaymentMethods
                    .contains(PaymentMethod.ASR) ? View.VISIBLE
                    : View.GONE);
            btnPayBill
                    .setVisibility(acceptedPaymentMethods.contains(PaymentMethod.BILLING) ? View.VISIBLE
                            : View.GONE);
            btnPayMBank.setVisibility(acceptedPaymentMethods
                    .contains(PaymentMethod.MBANK_TEJARAT) ? View.VISIBLE
                    : View.GONE);

            // List order decides the gateway: the first entry for which PaymentMethod.isShetab is
            // true wins, and the card layout stays hidden when none matches.
            for (int i = 0; i < acceptedPaymentMethods.size(); i++) {
                if (PaymentMethod.isShetab((Integer) acceptedPaymentMethods.get(i))) {
                    selectedGateway = (Integer) acceptedPaymentMethods.get(i);
                    lhasShetab = true;
                    break;
                }
            }

            lytPayShetab.setVisibility(lhasShetab ? View.VISIBLE : View.GONE);

            lytLoading.setVisibility(View.GONE);

            // Product information
            txtDescription.setText(productDesc);
            // Worked example: "25000" parses to 25000.0, is cast to 25000, and is shown as 2500.
            // An unparsable string gives 0.
            float amount = ConvertUtil.parseFloat(productAmount, 0);
            int rillamount = (int) amount;
            int tillamount = rillamount / 10;
            txtAmount.setText(StringUtil.formatPrice(tillamount, true));


            // Credit information
            if (creditPreparation == PREPARATION_DONE) {
                // Calling onFinish directly runs only the UI half of the task, with no service
                // call.
                new LoadCreditInfoTask(this).onFinish();
            } else if (creditPreparation != PREPARATION_DOING) {
                // load last info
                this.userCredit = SystemPrefs.getInstance().getUserCredit();
                if (this.userCredit == -1) {
			/* start preparation */
                    taskExecutor.execute(new LoadCreditInfoTask(this));
                } else {
			/* no need to prepare, use last saved info */
                    new LoadCreditInfoTask(this).onFinish();
                }
            }

            // Billing information
            if (billingPreparation == PREPARATION_DONE) {
                // Same pattern as credit, but with no cached fallback, so a NONE state always
                // fetches.
                new LoadBillingInfoTask(this).onFinish();
            } else if (billingPreparation != PREPARATION_DOING) {
			/* start preparation */
                taskExecutor.execute(new LoadBillingInfoTask(this));
            }

            // Load image
            ImageLoaderUtil.displayImage(productIconUrl, imgProductLogo,
                    ImageLoaderConfig.nocacheDisplayImageOptions, null);

            // Prepare Bank Card Buttons
            if (lhasShetab)
                prepareBankCardButtons();

            // The bill and mobile-bank listeners are set here, while the credit button's listener
            // is chosen later by LoadCreditInfoTask.onFinish.
            btnPayBill.setOnClickListener(payByBill);

            btnPayMBank.setOnClickListener(payByMBank);

        } else {
            // Passing null is fine here because payByMBank never reads its view argument.
            payByMBank.onClick(null);
        }
	}

	/**
	 * Moves the card layout to index 1 of lytLayout and keeps its layout params. It must be
	 * removed first because a view can have only one parent. lytPayShetab must be a direct child
	 * of lytLayout.
	 */
	private void switchPaymentMethodView() {
		LinearLayout lytLayout = (LinearLayout) findViewById(R.id.lytLayout);
		ViewGroup.LayoutParams bankParams = lytPayShetab.getLayoutParams();
		lytLayout.removeView(lytPayShetab);
		lytLayout.addView(lytPayShetab, 1, bankParams);
	}

	/**
	 * -1 means no preferred card, so the first saved card is selected.
	 */
	void prepareBankCardButtons() {
		prepareBankCardButtons(-1);
	}

	/**
	 * With no saved cards, the card button opens PayAskRegisterActivity, or pays at once if the
	 * user turned that step off. With cards, a matching defaultCardId selects that card; a
	 * non-matching id such as 42 leaves selectedCard null and the button reads "other cards".
	 */
	void prepareBankCardButtons(int defaultCardId) {
		CardDataSource db = new CardDataSource(this);
		List<Card> cards = db.getAllCards();
		if (cards == null || cards.size() <= 0) {
			btnSelectCard.setVisibility(View.GONE);
			btnShetab.setText(getString(R.string.pay_by_card));
			btnShetab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (SystemPrefs.getInstance().isDontShowPayStep1()) {
						payByShetab.onClick(btnShetab);
					} else {
						Intent intent = new Intent(PaymentActivity.this,
								PayAskRegisterActivity.class);
						startActivityForResult(intent, REQID_ASK_REG);
					}
				}
			});
		} else {
			// Dropping the cached popup makes the next selector tap rebuild it from the current
			// card list, for example after cards were managed.
			cardsPopupWindow = null;
			btnSelectCard.setVisibility(View.VISIBLE);
			btnSelectCard.setOnClickListener(OnSelectCardButtonClicked);

			selectedCard = null;
			if (defaultCardId >= 0 && cards != null) {
				for (Card card : cards) {
					if (card.id == defaultCardId) {
						selectedCard = card;
						break;
					}
				}
			} else {
				selectedCard = cards.get(0);
			}

			btnShetab
					.setText(selectedCard != null ? getString(R.string.pay_by)
							+ " \"" + selectedCard.name + "\""
							: getString(R.string.pay_by_other_cards));
			btnShetab.setOnClickListener(payByShetab);
		}
	}

	/**
	 * Builds the card popup on first open and reuses it until prepareBankCardButtons clears it.
	 * Rows are the saved cards, then "other cards", then "manage cards". It is anchored under
	 * whichever of the two buttons lies further left.
	 */
	OnClickListener OnSelectCardButtonClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (cardsPopupWindow == null) {
				CardDataSource db = new CardDataSource(PaymentActivity.this);
				List<Card> cards = db.getAllCards();
				if (cards != null) {
					LinearLayout lytPopup = new LinearLayout(
							PaymentActivity.this);
					lytPopup.setBackgroundResource(R.drawable.bg_cards_popup);
					lytPopup.setOrientation(LinearLayout.VERTICAL);
					// The width spans the pair of buttons from the far edge of one to the far edge
					// of the other. For example, btnShetab at 20..300 and btnSelectCard at
					// 310..360 give max(|300-310|, |20-360|) = 340.
					int popupWidth = Math.max(Math.abs(btnShetab.getRight()
							- btnSelectCard.getLeft()), Math.abs(btnShetab
							.getLeft() - btnSelectCard.getRight()));

					lytPopup.setLayoutParams(new ViewGroup.LayoutParams(popupWidth,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					LayoutInflater inflater = LayoutInflater
							.from(PaymentActivity.this);
					for (Card card : cards) {
						View cardView = inflater.inflate(R.layout.pay_select_cards_row, null,
								false);
						cardView.setBackgroundResource(R.drawable.bg_cards_popup_item);
						TextView txtName = (TextView) cardView
								.findViewById(R.id.txtName);
						txtName.setText(card.name);

						TextView txtCardNo = (TextView) cardView
								.findViewById(R.id.txtCardNo);
						txtCardNo.setText(StringUtil.formatCardNo(card.number));

						// OnCardClicked reads the Card back from this tag.
						cardView.setTag(card);
						cardView.setOnClickListener(OnCardClicked);
						lytPopup.addView(cardView, new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
					}

					TextViewEx txtNoCard = new TextViewEx(PaymentActivity.this);
					// A null tag is how OnCardClicked recognises the "other cards" row.
					txtNoCard.setTag(null);
					txtNoCard
							.setBackgroundResource(R.drawable.bg_cards_popup_item);
					txtNoCard.setFontname(getString(R.string.FontPrimary));
					txtNoCard.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					txtNoCard.setTextColor(0xffaa0000);
					txtNoCard.setText(getString(R.string.pay_by_other_cards));
					txtNoCard.setGravity(Gravity.CENTER);
					txtNoCard.setMaxLines(1);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							(int) DimenUtil.dp2px(PaymentActivity.this, 35));
					lp.setMargins(0, (int) DimenUtil.dp2px(PaymentActivity.this, 5), 0, (int) DimenUtil.dp2px(PaymentActivity.this, 5));
					lytPopup.addView(txtNoCard, lp);
					txtNoCard.setOnClickListener(OnCardClicked);

					TextViewEx txtManageCards = new TextViewEx(
							PaymentActivity.this);
					txtManageCards
							.setBackgroundResource(R.drawable.bg_cards_popup_item);
					txtManageCards.setFontname(getString(R.string.FontPrimary));
					txtManageCards.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					txtManageCards.setTextColor(0xffaa0000);
					txtManageCards.setText(getString(R.string.Manage_Cards));
					txtManageCards.setGravity(Gravity.CENTER);
					txtManageCards.setMaxLines(1);

					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							(int) DimenUtil.dp2px(PaymentActivity.this, 35));
					lp2.setMargins(0, (int) DimenUtil.dp2px(PaymentActivity.this, 5), 0, (int) DimenUtil.dp2px(PaymentActivity.this, 5));
					lytPopup.addView(txtManageCards, lp2);
					txtManageCards.setOnClickListener(OnManageCardsClicked);

					// Measuring with 0,0 (UNSPECIFIED in both directions) yields the natural
					// height of all rows, which becomes the popup height.
					lytPopup.measure(0, 0);
					// The last argument makes the popup focusable, and together with
					// setOutsideTouchable, taps outside it can dismiss it.
					cardsPopupWindow = new PopupWindow(lytPopup, popupWidth,
							lytPopup.getMeasuredHeight(), true);
					cardsPopupWindow.setOutsideTouchable(true);
					cardsPopupWindow.setBackgroundDrawable(new ColorDrawable(
							0x00000000));
				}
			}

			if (btnSelectCard.getLeft() < btnShetab.getLeft()) {
				cardsPopupWindow.showAsDropDown(btnSelectCard);
			} else {
				cardsPopupWindow.showAsDropDown(btnShetab);
			}
		}
	};

	/**
	 * Dismisses the popup and updates selectedCard and the button label. A tag holding a Card
	 * selects that card; a null tag clears the selection.
	 */
	OnClickListener OnCardClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			cardsPopupWindow.dismiss();
			Object tag = v.getTag();
			if (tag != null) {
				selectedCard = (Card) tag;
				btnShetab.setText(getString(R.string.pay_by) + " "
						+ "\"" + selectedCard.name + "\"");
			} else {
				selectedCard = null;
				btnShetab.setText(getString(R.string.pay_by_other_cards));
			}
		}
	};

	/**
	 * Whatever result the card manager returns, onActivityResult rebuilds the card buttons.
	 */
	OnClickListener OnManageCardsClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			cardsPopupWindow.dismiss();
			Intent intent = new Intent(PaymentActivity.this,
					CardManageActivity.class);
			startActivityForResult(intent, REQID_MANAGE_CARDS);
		}
	};

	/**
	 * The clicked view's id tells SaveTempAndPurchaseTask which payment activity to open. Code
	 * that calls this directly passes btnShetab so the id matches.
	 */
	OnClickListener payByShetab = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(LOG_TAG, "Payment Step 3 Started");
			taskExecutor.execute(new SaveTempAndPurchaseTask(PaymentActivity.this, v.getId()));
		}
	};

	/**
	 * Same task as payByShetab; only the btnCando view id makes the task choose the credit method.
	 */
	OnClickListener payByCando = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(LOG_TAG, "Payment Step 3 Started");
			taskExecutor.execute(new SaveTempAndPurchaseTask(PaymentActivity.this, v.getId()));
		}
	};

	/**
	 * Bill payment goes ahead only once billing is enabled. Otherwise the activation screen opens,
	 * and on success billing info is reloaded.
	 */
	OnClickListener payByBill = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isBillEnabled) {
				Log.i(LOG_TAG, "Payment Step 3 Started");
				taskExecutor.execute(new SaveTempAndPurchaseTask(PaymentActivity.this, v.getId()));
			} else {
				Intent intent = new Intent(PaymentActivity.this,
						PayActivateBillActivity.class);
				startActivityForResult(intent, REQID_ACTIVATE_BILL);
			}
		}
	};

	/**
	 * Opens the credit top-up screen; on RESULT_OK the credit is reloaded, which can switch the
	 * credit button back to paying.
	 */
	OnClickListener purchaseCredit = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(LOG_TAG, "buying cando credit...");

			Intent intent = new Intent(PaymentActivity.this,
					PayBuyChargeActivity.class);
			startActivityForResult(intent, REQID_PURCHASE_CREDIT);
		}
	};

	/**
	 * Runs the mobile-bank flow when the mobile-bank app is available; otherwise shows a dialog
	 * instead.
	 */
	OnClickListener payByMBank = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (AppUtil
					.isTejaratMobileBankPaymentAvailable(PaymentActivity.this)) {
				taskExecutor.execute(new PayByMBankTask(PaymentActivity.this));
			} else {
				if (dlgGetMBank == null)
					dlgGetMBank = new GetMobileBankDialog(PaymentActivity.this);
				dlgGetMBank.show();
			}
		}
	};

	/**
	 * Results are ignored unless the base class reports the request code as ready. Card, credit
	 * and bill payments resume through resumeProcess on RESULT_OK. Credit payment also reloads the
	 * balance. Card management rebuilds the buttons whatever its result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (isReadyToGetActivityResult(requestCode)) {
			if (requestCode == REQID_ASK_REG && resultCode == RESULT_OK) {
				// Option 0 pays with the card id returned by the register screen, and option 1
				// pays with other cards; any other value, including the -1 default, does nothing.
				int selectedOption = data.getIntExtra("SelectedOption", -1);
				if (selectedOption == 0) {
					int cardId = data.getIntExtra("CardId", -1);
					prepareBankCardButtons(cardId);
					payByShetab.onClick(btnShetab);
				} else if (selectedOption == 1) {
					selectedCard = null;
					payByShetab.onClick(btnShetab);
				}
			} else if (requestCode == REQID_MANAGE_CARDS) {
				prepareBankCardButtons();
			} else if (requestCode == REQID_PAY_SHETAB
					&& resultCode == RESULT_OK) {
				resumeProcess();
			} else if (requestCode == REQID_PAY_ASR && resultCode == RESULT_OK) {
				taskExecutor.execute(new LoadCreditInfoTask(this));
				resumeProcess();
			} else if (requestCode == REQID_PURCHASE_CREDIT
					&& resultCode == RESULT_OK) {
				taskExecutor.execute(new LoadCreditInfoTask(this));
			} else if (requestCode == REQID_PAY_BILL && resultCode == RESULT_OK) {
				resumeProcess();
			} else if (requestCode == REQID_ACTIVATE_BILL
					&& resultCode == RESULT_OK) {
				taskExecutor.execute(new LoadBillingInfoTask(this));
			} else if (requestCode == REQID_PAY_MBANK) {
				if (resultCode == RESULT_OK) {

					if (data == null || (!data.hasExtra(MBANK_EXTRA_OUT_RESULT_CODE))
							|| (!data.hasExtra(MBANK_EXTRA_OUT_TXN_REF))) {
						Log.i(LOG_TAG, "mbank return: no data!!!");
						returnError(RESULT_ERROR_UNKNOWN);
						return;
					}

					String res = data.getStringExtra(MBANK_EXTRA_OUT_RESULT_CODE);
					Log.i(LOG_TAG, "mbank responseCode=" + res);

					if ("1000".equalsIgnoreCase(res)) {
						txnRefCode = data.getStringExtra(MBANK_EXTRA_OUT_TXN_REF);
						Log.i(LOG_TAG, "mbank txnRef=" + txnRefCode);
						showFactor();
					} else {
						returnError(RESULT_ERROR_UNKNOWN);
					}

				} else {
					if (defaultPaymentMethod == PaymentMethod.MBANK_TEJARAT) {
						finish();
					} else {
						lytLoading.setVisibility(View.GONE);
					}
				}
			} else if (requestCode == REQID_SHOW_FACTOR) {
				// The factor screen's result code is not checked; finalizing always follows.
				resumeProcess(); // resume purchase
			}
		}
	}

	/**
	 * Shows the loading overlay with the finalizing text, then runs finalizePurchase in the
	 * background. refNo must already be set by a saveTempPurchase call.
	 */
	void resumeProcess() {
		Log.i(LOG_TAG, "Payment Process Resumed");
		lytLoading.setVisibility(View.VISIBLE);
		txtLoadingText.setText(getString(R.string.finalizing_process));

		taskExecutor.execute(new ResumePurchaseTask(this));
	}

	/**
	 * Posts to the UI thread through runOnUiThread, so tasks can call it from onExecute. Null or
	 * empty invoice, data or signature values are left out of the result intent.
	 */
	final void returnSuccess(final int resultCode, final String invoiceId,
							 final String purchaseData, final String dataSignature) {
		Log.i(LOG_TAG, "return success");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent iResult = new Intent();
				iResult.putExtra(EXTRA_OUT_RESULT_CODE, resultCode);
				if (!TextUtils.isEmpty(invoiceId)) {
					iResult.putExtra(EXTRA_OUT_INVOICE_ID, invoiceId);
				}
				if (!TextUtils.isEmpty(purchaseData)) {
					iResult.putExtra(EXTRA_OUT_PURCHASE_DATA, purchaseData);
				}
				if (!TextUtils.isEmpty(dataSignature)) {
					iResult.putExtra(EXTRA_OUT_DATA_SIGNATURE, dataSignature);
				}
				setResult(PaymentActivity.RESULT_OK, iResult);
				finish();
			}
		});
	}

	/**
	 * Like returnSuccess, this posts to the UI thread, sets RESULT_OK, and carries the error only
	 * in the result-code extra.
	 */
	final void returnError(final int resultCode) {
		Log.i(LOG_TAG, "return error");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent iResult = new Intent();
				iResult.putExtra(EXTRA_OUT_RESULT_CODE, resultCode);
				setResult(PaymentActivity.RESULT_OK, iResult);
				finish();
			}
		});
	}

	/**
	 * Sends the payment reference and the mobile-bank transaction reference to the factor screen.
	 * Its result arrives as REQID_SHOW_FACTOR and leads to resumeProcess.
	 */
	void showFactor() {
		Intent intent = new Intent(this, PayFactorActivity.class);
		intent.putExtra("Method", PaymentMethod.MBANK_TEJARAT);
		intent.putExtra("AppId", appId);
		intent.putExtra("ItemId", itemId);
		intent.putExtra("Refno", refNo);
		intent.putExtra("ExInvoiceId", txnRefCode);
		startActivityForResult(intent, REQID_SHOW_FACTOR);
	}

	/**
	 * Logs in, then calls checkPurchased unless the caller already did, then calls
	 * preparePurchase. Any failure ends the activity through returnError or returnSuccess and
	 * leaves productPreparation at DOING. Login codes map as 5 to network error, 3 to server
	 * error, and any other non-zero code to unknown.
	 */
	static class StartPurchaseTask
		extends Task
	{
		final PaymentActivity activity;

		StartPurchaseTask(PaymentActivity activity)
		{
			super();
			this.activity = activity;
		}

		public void onStart()
		{
			activity.productPreparation = 1;
		}

		public void onExecute()
		{
			Log.i("Cando2", "Payment Step 0 Started");
			LoginResult loginResult = User.login();
			if(loginResult.resultCode != 0)
			{
				switch(loginResult.resultCode)
				{
				case 5:
					activity.returnError(1);
					break;

				case 3:
					activity.returnError(2);
					break;

				default:
					activity.returnError(0);
					break;
				}
				return;
			}
			if(!activity.purchasedChecked)
			{
				Log.i("Cando2", "Payment Step 1 Started");
				Bundle bundle = activity.inappProxy.checkPurchased(activity.appId, activity.itemId);
				int resultCode = bundle.getInt("ResultCode");
				// Code 4 means the service already holds a purchase, which is returned as
				// RESULT_PURCHASED. Code 11 maps to RESULT_INVALID_ITEM. Codes 0 to 3 end with an
				// error. Any other code falls through to preparePurchase.
				if(resultCode == 4)
				{
					String invoiceID = bundle.getString("InvoiceId");
					String purchaseData = bundle.getString("PurchaseData");
					String dataSignature = bundle.getString("DataSignature");
					activity.returnSuccess(3, invoiceID, purchaseData, dataSignature);
					return;
				}
				if(resultCode == 11)
				{
					activity.returnError(4);
					return;
				}
				if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
				{
					// Codes 0, 1 and 2 pass through unchanged as UNKNOWN, NETWORK and SERVER, and
					// 3 also becomes SERVER; for example, 1 gives returnError(1) and 3 gives
					// returnError(2).
					activity.returnError(resultCode == 3 ? RESULT_ERROR_SERVER : resultCode);
					return;
				}
			}
			Log.i("Cando2", "Payment Step 2 Started");
			Bundle bundle = activity.inappProxy.preparePurchase(activity.appId, activity.itemId);
			int resultCode = bundle.getInt("ResultCode");
			if(resultCode == 4)
			{
				activity.productType = bundle.getString("ProductType");
				activity.productIconUrl = bundle.getString("ProductIconUrl");
				activity.productAmount = bundle.getString("ProductPrice");
				activity.productDesc = bundle.getString("ProductDesc");
				activity.acceptedPaymentMethods = bundle.getIntegerArrayList("AcceptedMethods");
			} else
			{
				// Worked mapping: 2 gives 2, 3 gives 2, and 7 (or any code above 3) gives 0.
				activity.returnError(resultCode == 3 ? RESULT_ERROR_SERVER : resultCode < 3 ? resultCode : RESULT_ERROR_UNKNOWN);
				return;
			}
			// DONE is set only after every product field is written; because the error branches
			// return first, onFinish lays out the screen only after success.
			activity.productPreparation = 2;
		}

		public void onFinish()
		{
			if(activity.productPreparation == 2)
				activity.prepareLayout();
		}
	}

	/**
	 * Calls finalizePurchase with the saved refNo. On code 4 it records the transaction with the
	 * analytics helper (amount parsed from productAmount, 0 if unparsable) and then returns
	 * success. Codes 0 to 3 map to errors as elsewhere, and 5 becomes RESULT_ERROR_UNKNOWN.
	 */
	static class ResumePurchaseTask
		extends Task
	{
		final PaymentActivity activity;

		ResumePurchaseTask(PaymentActivity activity)
		{
			super();
			this.activity = activity;
		}

		public void onExecute()
		{
			Log.i("Cando2", "Payment Step 5 Started");
			Bundle bundle = activity.inappProxy.finalizePurchase(activity.appId, activity.itemId, activity.refNo);
		Log.e("robin","back from finalize");
			int resultCode = bundle.getInt("ResultCode");
			if(resultCode == 4)
			{
				String invoiceID = bundle.getString("InvoiceId");
				String purchaseData = bundle.getString("PurchaseData");
				String dataSignature = bundle.getString("DataSignature");
				float amount = ConvertUtil.parseFloat(activity.productAmount, 0F);
				GoogleAnalyticsHelper.Instance.addTransaction(invoiceID, "in-app", activity.productDesc, activity.itemId, amount);
				activity.returnSuccess(3, invoiceID, purchaseData, dataSignature);
			} else
			if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
				activity.returnError(resultCode == 3 ? RESULT_ERROR_SERVER : resultCode);
			else
			if(resultCode == 5)
				activity.returnError(0);
		}
	}

	/**
	 * The view id chooses the payment activity. resultCode is kept in a field so onFinish can see
	 * the outcome of onExecute. Errors are returned in onExecute, and onFinish acts only on code
	 * 4, after refNo has been stored.
	 */
	static class SaveTempAndPurchaseTask
		extends Task
	{
		final PaymentActivity activity;
		int id;
		int resultCode;

		public SaveTempAndPurchaseTask(PaymentActivity activity, int id)
		{
			super();
			this.activity = activity;
			this.id = id;
		}

		public void onExecute()
		{
			Bundle bundle = activity.inappProxy.saveTempPurchase(activity.appId, activity.itemId, "http://cando/clickOnAccept", activity.developerPayload);
			resultCode = bundle.getInt("ResultCode");
			if(resultCode == 4)
				activity.refNo = bundle.getString("PayRef");
			else
			if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
				activity.returnError(resultCode == 3 ? RESULT_ERROR_SERVER : resultCode);
		}

		public void onFinish()
		{
			if(resultCode == 4)
			{
				Intent intent = new Intent(activity, com.lannedor.market.payment.PayGatewayActivity.class);
				intent.putExtra("AppId", activity.appId);
				intent.putExtra("ItemId", activity.itemId);
				intent.putExtra("Refno", activity.refNo);
				// Each supported button sets its own Method extra and request code. For the card
				// button, that is selectedGateway plus CardId when a card is selected. An id not
				// listed opens nothing.
				switch(id)
				{
				default:
					break;

				case R.id.btnCando: 
					Log.i("Cando2", "Paying by Cando...");
					intent.putExtra("Method", PaymentMethod.ASR);
					activity.startActivityForResult(intent, REQID_PAY_ASR);
					break;

				case R.id.btnShetab: 
					Log.i("Cando2", "Paying by Shetab...");
					intent.putExtra("Method", activity.selectedGateway);
					if(activity.selectedCard != null)
						intent.putExtra("CardId", activity.selectedCard.id);
					activity.startActivityForResult(intent, REQID_PAY_SHETAB);
					break;

				case R.id.btnPayBill: 
					Log.i("Cando2", "Paying by Bill...");
					intent.putExtra("Method", PaymentMethod.BILLING);
					activity.startActivityForResult(intent, REQID_PAY_BILL);
					break;
				}
			}
		}
	}

	/**
	 * Fetches the user's credit. userCredit changes only on code 4, but creditPreparation becomes
	 * DONE whatever the code, so a failed fetch keeps the earlier value.
	 */
	static class LoadCreditInfoTask
		extends Task
	{
		final PaymentActivity activity;

		LoadCreditInfoTask(PaymentActivity activity)
		{
			super();
			this.activity = activity;
		}

		public void onStart()
		{
			activity.creditPreparation = 1;
		}

		public void onExecute()
		{
			Bundle bundle = activity.inappProxy.getMyCredit();
			switch(bundle.getInt("ResultCode"))
			{
			case 4:
				activity.userCredit = bundle.getInt("Credit");
				break;
			}
			activity.creditPreparation = 2;
		}

		public void onFinish()
		{
			// The credit is compared with the product amount before division, and only the
			// displayed figure is divided by 10. For example, credit 20000 against "25000" shows
			// 2000 and turns the button into "purchase credit", because 20000 < 25000.
			if(activity.userCredit >= 0)
			{
				int c = activity.userCredit / 10;
				activity.txtCredit.setText(StringUtil.formatCredit(c, true));
				if(activity.userCredit < (int)ConvertUtil.parseFloat(activity.productAmount, 0.0F))
				{
					activity.btnCando.setText(R.string.purchase_cando_credit);
					activity.btnCando.setOnClickListener(activity.purchaseCredit);
				} else
				{
					activity.btnCando.setText(R.string.pay_by_cando);
					activity.btnCando.setOnClickListener(activity.payByCando);
				}
			} else
			{
				activity.txtCredit.setText("");
			}
			// Caching the value lets a later prepareLayout skip the fetch whenever the stored
			// value is not -1.
			SystemPrefs.getInstance().setUserCredit(activity.userCredit);
			activity.btnCando.setEnabled(true);
		}
	}

	/**
	 * Fetches whether bill payment is enabled. isBillEnabled changes only on code 4, but
	 * billingPreparation becomes DONE regardless. onFinish sets the bill button's label to match.
	 */
	static class LoadBillingInfoTask
		extends Task
	{
		final PaymentActivity activity;

		LoadBillingInfoTask(PaymentActivity activity)
		{
			super();
			this.activity = activity;
		}

		public void onStart()
		{
			activity.billingPreparation = 1;
		}

		public void onExecute()
		{
			Bundle bundle = activity.inappProxy.isPayByBillEnabled();
			switch(bundle.getInt("ResultCode"))
			{
			case 4:
				activity.isBillEnabled = bundle.getBoolean("IsPayByBillEnabled");
				break;
			}
			activity.billingPreparation = 2;
		}

		public void onFinish()
		{
			activity.btnPayBill.setText(activity.isBillEnabled ? R.string.pay_by_bill : R.string.activate_paying_by_bill);
			activity.btnPayBill.setEnabled(true);
		}
	}

	/**
	 * Shows the loading overlay, creates a payment reference with saveTempPurchase, and calls
	 * transferForward. On code 4 from that call it launches the mobile-bank app by intent action;
	 * any other code ends with RESULT_ERROR_UNKNOWN. The app's answer comes back as
	 * REQID_PAY_MBANK.
	 */
	static class PayByMBankTask
		extends Task
	{
		final PaymentActivity activity;

		PayByMBankTask(PaymentActivity activity)
		{
			super();
			this.activity = activity;
		}

		public void onStart()
		{
			super.onStart();
			activity.lytLoading.setVisibility(View.VISIBLE);
		}

		public void onExecute()
		{
			Log.i("Cando2", "Payment Step 3 Started");
			Bundle bundle = activity.inappProxy.saveTempPurchase(activity.appId, activity.itemId, "http://cando/clickOnAccept", activity.developerPayload);
			int resultCode = bundle.getInt("ResultCode");
			if(resultCode == 4)
				activity.refNo = bundle.getString("PayRef");
			else
			if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 0)
			{
				activity.returnError(resultCode == 3 ? RESULT_ERROR_SERVER : resultCode);
				return;
			}
			Log.i("Cando2", "Payment Step 4-1 Started");
			bundle = activity.inappProxy.transferForward(activity.appId, activity.itemId, 5, activity.refNo);
			resultCode = bundle.getInt("ResultCode");
			if(resultCode == 4)
			{
				// Posting to the handler starts the external activity on the thread that created
				// the activity, instead of the thread running onExecute.
				activity.handler.post(new Runnable() {

					public void run()
					{
						Log.i("Cando2", "Payment Step 4-2 Started");
						Intent intent = new Intent("com.lannedor.mbank.payment");
						intent.putExtra("merchantId", CandoApplication.MERCHANT_ID);
						float amount = ConvertUtil.parseFloat(activity.productAmount, 0F);
						// The amount is truncated, not divided: "25000.75" is sent as 25000, while
						// the screen shows this price divided by 10.
						int intAmount = (int)amount;
						intent.putExtra("amount", intAmount);
						intent.putExtra("desc", activity.productDesc);
						intent.putExtra("payRef", activity.refNo);
						intent.putExtra("appCode", activity.appId);
						intent.putExtra("itemCode", activity.itemId);
						activity.startActivityForResult(intent, REQID_PAY_MBANK);
					}

				});
			} else
			{
				activity.returnError(0);
			}
		}
	}
}
