package com.alvario.easyview.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.alvario.easyview.text.R;
import com.alvario.ezlib.CommonUtils;

/**
 * The app password: four characters kept in the password file through ViewerFacade. NEW and DEL
 * ask on the calling screen; CHECK_EXIT is the lock check at start: it opens this screen for
 * request 1004, which answers 2300 when the right password is entered and RESULT_CANCELED when
 * the check is given up, so the caller can go on or exit.
 */
public class PasswordHelper extends Activity {

    public enum Mode { NEW, DEL, CHECK_EXIT }

    /** Result code of a passed check. */
    public static final int RESULT_PASSED = 2300;

    /** Request code of the lock check. */
    public static final int REQUEST_CHECK = 1004;

    /** Length of a password; the password file holds no other length. */
    private static final int PASS_LENGTH = 4;

    public static void showDialog(Activity activity, Mode mode) {
        if (activity == null)
            return;

        switch (mode) {
            case NEW:
                askPassword(activity, R.string.password_new, pass -> {
                    if (pass.length() != PASS_LENGTH) {
                        CommonUtils.showToast(activity, R.string.msg_password_length);
                        return;
                    }
                    ViewerFacade.savePassword(pass);
                    CommonUtils.showToast(activity, R.string.msg_password_saved);
                }, null);
                break;

            case DEL:
                if (ViewerFacade.readPassFile(activity).isEmpty()) {
                    CommonUtils.showToast(activity, R.string.msg_password_none);
                    return;
                }
                askPassword(activity, R.string.password_delete, pass -> {
                    if (!pass.equals(ViewerFacade.readPassFile(activity))) {
                        CommonUtils.showToast(activity, R.string.msg_password_wrong);
                        return;
                    }
                    ViewerFacade.deletePassFile();
                    CommonUtils.showToast(activity, R.string.msg_password_deleted);
                }, null);
                break;

            case CHECK_EXIT:
                activity.startActivityForResult(
                        new android.content.Intent(activity, PasswordHelper.class), REQUEST_CHECK);
                break;
        }
    }

    private interface PassListener {
        void onPassword(String pass);
    }

    /**
     * Asks for a password in a dialog; OK hands the typed text to the listener, cancel or back
     * runs onCancel when one is given.
     */
    private static void askPassword(Activity activity, int title, PassListener listener, Runnable onCancel) {
        EditText edPass = new EditText(activity);
        edPass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edPass.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASS_LENGTH)});
        edPass.setId(R.id.edAppPassword);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(activity);
        dlg.setTitle(CommonUtils.getString(activity, title)).setView(edPass)
                .setPositiveButton(android.R.string.ok, (d, n) -> listener.onPassword(edPass.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, n) -> d.cancel());

        if (onCancel != null)
            dlg.setOnCancelListener(d -> onCancel.run());

        ButtonStyler.showDialog(dlg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        askCheck();
    }

    /**
     * The lock check: the right password passes, a wrong one is refused and asked again, and
     * cancel leaves with RESULT_CANCELED.
     */
    private void askCheck() {
        askPassword(this, R.string.password_check, pass -> {
            if (!pass.isEmpty() && pass.equals(ViewerFacade.readPassFile(this))) {
                setResult(RESULT_PASSED);
                finish();
                return;
            }
            CommonUtils.showToast(this, R.string.msg_password_wrong);
            askCheck();
        }, this::finish);
    }
}
