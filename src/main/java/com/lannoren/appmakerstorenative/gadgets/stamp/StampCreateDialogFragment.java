/*
 * A dialog that takes a code from the user and sends it to the server, either to add a stamp or to
 * clear stamps, depending on the arguments passed to newInstance. The session, gadget, stamp id
 * and clear flag travel in the fragment arguments and are read back into fields when the view is
 * built. The Send button checks the code, shows a blocking progress dialog and runs the request
 * through the spice manager. A 422 reply marks the code field as wrong and keeps the dialog open;
 * any other failure goes to the base listener.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CreateAndClearStampByTokenRequest;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.Toaster;

public class StampCreateDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String ERROR_CODE = "422";

    /**
     * Keys for the argument bundle; newInstance writes them and onCreateView reads them back, so
     * both must use the same constant.
     */
    private static final String ID = "id";
    private static final String GADGET_ID = "gadgetId";
    private static final String SESSION_ID = "sessionId";
    private static final String CLEAR = "clear";

    private EditText etCode;
    private TextInputLayout tilCode;
    private String mSessionId;
    private long mGadgetId;
    private long mStampId;
    private boolean mIsClear;
    private ProgressDialog progressDialog;

    /**
     * Puts the values in the fragment arguments instead of in fields, so the framework can restore
     * them when it recreates the fragment.
     */
    public static StampCreateDialogFragment newInstance(String sessionId, long gadgetId, long id, boolean isClear) {
        StampCreateDialogFragment fragment = new StampCreateDialogFragment();
        Bundle args = new Bundle();
        args.putString(SESSION_ID, sessionId);
        args.putLong(GADGET_ID, gadgetId);
        args.putLong(ID, id);
        args.putBoolean(CLEAR, isClear);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gadget_stamp_create_dialog, container, false);

        // getArguments() is only non-null when the fragment was built by newInstance, so creating
        // it with the bare constructor fails here.
        mSessionId = getArguments().getString(SESSION_ID);
        mGadgetId = getArguments().getLong(GADGET_ID);
        mStampId = getArguments().getLong(ID);
        mIsClear = getArguments().getBoolean(CLEAR);

        // The title joins the two strings with a space and lowercases the second one.
        getDialog().setTitle(getString(R.string.send) + " " + getString(R.string.code).toLowerCase());
        etCode = v.findViewById(R.id.etCode);
        tilCode = v.findViewById(R.id.tilCode);
        Button btnCancel = v.findViewById(com.mobilesapp.appLandBcompany.R.id.btnCancel);
        Button btnSend = v.findViewById(R.id.button_send);
        btnCancel.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        // Opens the soft keyboard on the code field as soon as the view is built, so the user can
        // type straight away.
        KeyboardUtil.show(etCode);

        return v;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == com.mobilesapp.appLandBcompany.R.id.btnCancel) {
            getDialog().dismiss();
        } else if (id == R.id.button_send) {
            String code = etCode.getText().toString();
            // An empty field only shows an error toast, and no request is sent.
            if (!TextUtils.isEmpty(code)) {
                createOrClearStamp(code);
            } else {
                Toaster.showError(getActivity(), getString(R.string.code_or_coordinates_are_not_present));
            }
        }
    }

    /**
     * Clears any earlier field error before sending, so a 422 from a previous try does not stay on
     * screen. mIsClear is passed to the request and also picks the success message.
     */
    private void createOrClearStamp(String code) {
        progressBarShow();
        tilCode.setError(null);
        KeyboardUtil.hide(etCode);
        CreateAndClearStampByTokenRequest request = new CreateAndClearStampByTokenRequest(mSessionId, mGadgetId, mStampId, code, mIsClear);
        getSpiceManager().execute(request, new BaseErrorRequestListener<StampResponse.StampCreate>(getActivity()) {
            @Override
            public void onRequestSuccess(StampResponse.StampCreate stampCreate) {
                progressBarDismiss();
                // With mIsClear true the toast reads stamps_were_cleared; otherwise it reads
                // stamp_was_added_successfully.
                int message = mIsClear ? R.string.stamps_were_cleared : R.string.stamp_was_added_successfully;
                Toaster.showShort(getActivity(), message);
                getDialog().dismiss();
            }

            @Override
            public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                progressBarDismiss();
                // A 422 reply is shown as an inline error on the code field, and the dialog stays
                // open so the user can type again.
                if (statusCode == 422) {
                    tilCode.setError(getString(R.string.code_is_not_correct));
                } else {
                    super.onRequestFailure(statusCode, errorResponse);
                }
            }
        });
    }

    /**
     * The progress dialog cannot be cancelled by back or by an outside touch, so the user waits
     * for the request. setContentView comes after show() because the dialog installs its own
     * layout when it is first shown, and that would replace an earlier content view.
     */
    private void progressBarShow() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate( true );
        progressDialog.setCancelable( false );
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setContentView( R.layout.progressdialog );
    }

    private void progressBarDismiss() {
        // The activity check skips the dismiss when the reply arrives after the fragment has left
        // its activity.
        if (getActivity() != null && progressDialog != null ) {
            progressDialog.dismiss();
        }
    }
}
