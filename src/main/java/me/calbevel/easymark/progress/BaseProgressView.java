/*
 * Base fragment for Mosby view-state MVP screens that implements ProgressMvpView with one
 * ProgressDialog reused across calls. The int overload resolves a string resource and delegates to
 * the String overload, which creates the dialog on first use or closes it if it is showing, then
 * applies the message and cancelability and shows it.
 */
package me.calbevel.easymark.progress;

import android.app.ProgressDialog;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.viewstate.MvpViewStateFragment;
import com.hannesdorfmann.mosby3.mvp.viewstate.ViewState;

import me.calbevel.easymark.about.ErrorHelper;

public abstract class BaseProgressView<V extends ProgressMvpView,P extends MvpPresenter<V>,VS extends ViewState<V>>
    extends MvpViewStateFragment<V,P,VS>
    implements ProgressMvpView{
    private ProgressDialog progressDialog;

    @Override
    public void dismissProgressDialog() {
        // Does nothing when no dialog was created or it is not showing.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public ProgressDialog showProgressDialog(int message, boolean isCancelable) {
        return showProgressDialog(getString(message),isCancelable);
    }

    public ProgressDialog showProgressDialog(String message,boolean isCancelable){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
        }else {
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        // A failure in show is reported through ErrorHelper rather than thrown, and the dialog is
        // still returned.
        try {
            progressDialog.show();
        }catch (Exception e){
            ErrorHelper.reportError(e);
        }
        return progressDialog;
    }

}
