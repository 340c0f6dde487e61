package com.seldabex.gijonenbus.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldabex.gijonenbus.R;

/**
 * One dismissable bar for info, warning and error messages; each new message replaces the text of
 * the previous one.
 */
public class MessageFragment extends Fragment implements View.OnClickListener {
    View fragment;
    TextView messageTextView;
    TextView closeButton;
    
    private int infoColor = Color.parseColor("#FF8BF13C");
    private int warningColor = Color.parseColor("#FFFF7F00");
    private int errorColor = Color.parseColor("#FFCC0000");


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.message, container, false);
        // Stays hidden until the first message is shown.
        fragment.setVisibility(View.GONE);
        messageTextView = fragment.findViewById(R.id.message_fragment);
        closeButton = fragment.findViewById(R.id.message_button);
        closeButton.setOnClickListener(this);
        return fragment;
    }

    public CharSequence getMesssage() {
        return messageTextView.getText();
    }

    public void showInfoMessage(String message) {
        fragment.setBackgroundColor(infoColor);
        messageTextView.setTextColor(Color.BLACK);
        closeButton.setTextColor(Color.BLACK);
        // Info messages cannot be closed by hand; only warnings and errors get the close button.
        closeButton.setVisibility(View.GONE);

        show(message);
    }


    public void showWarningMessage(String message) {
        fragment.setBackgroundColor(warningColor);
        messageTextView.setTextColor(Color.WHITE);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setVisibility(View.VISIBLE);

        show(message);
    }

    public void showErrorMessage(String message) {
        fragment.setBackgroundColor(errorColor);
        messageTextView.setTextColor(Color.WHITE);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setVisibility(View.VISIBLE);

        show(message);
    }

    public static void expand(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public static void collapse(View v) {
        v.setVisibility(View.GONE);
    }

    private void show(String message) {
        messageTextView.setText(message);
        expand(fragment);
    }

    /**
     * Only hides the bar; the last text stays readable through getMesssage.
     */
    public void hideMessage() {
        collapse(fragment);
    }

    @Override
    public void onClick(View v) {
        hideMessage();
    }
}
