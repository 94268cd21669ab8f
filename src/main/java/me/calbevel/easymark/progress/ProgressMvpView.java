/*
 * Combines Mosby's MvpView with ProgressHandler for views that show progress dialogs.
 */
package me.calbevel.easymark.progress;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface ProgressMvpView extends MvpView, ProgressHandler {
}
