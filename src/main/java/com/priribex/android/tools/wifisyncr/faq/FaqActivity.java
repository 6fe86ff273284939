package com.priribex.android.tools.wifisyncr.faq;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.DataLoader;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;

import java.io.IOException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * Activity to show faq text.
 * It loads the text via the {@link DataLoader} and shows it as HTML.
 */
public class FaqActivity extends RoboActivity {
  
  private static final String TAG = "FaqActivity";

  /** The {@link WebView} to show the faq text. */
  @InjectView (R.id.about_faq_content)
  private WebView faqContent;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    AnalyticsUtils.getInstance(this).trackPageView("/Faq");

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Setting the content view is what lets RoboGuice inject faqContent, so this must happen
    // before faqContent is used below.
    setContentView(inflater.inflate(R.layout.faq, null));

    try {
      // "faq" is the data name handed to DataLoader; its text is shown as HTML.
      CharSequence faqText = DataLoader.loadData(this, "faq");
      faqContent.loadData(faqText.toString(), "text/html", "UTF-8");
    } catch (IOException ioe) {
      // On a read failure the error is only logged. The activity stays open with an empty WebView.
      Log.e(TAG, "Error reading changelog file!", ioe);
    }
  }

  /**
   * Callback implementation of the close-button click event. It finishes this activity.
   * @param view the currently shown {@link View}
   */
  public void closeClick(View view) {
    finish();
  }
}
