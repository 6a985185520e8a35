/*
 * Lets the user edit an invite subject and message, then passes both to the activity through
 * OnTextChosenListener. The message starts prefilled with the referral link. Each field has a
 * watcher that shows its clear button only while the field has text and then calls
 * updateVisibility. That method shows the Next button and its separator only when both fields are
 * non-empty.
 */
package com.obvelin.facesin.invite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;

import java.util.Locale;

public class InviteTextFragment extends Fragment {

    /**
     * Shown together with mInviteSeparator only while both fields have text.
     */
    private View mInviteNext;
    private View mInviteSeparator;
    private EditText mEtMessage;
    private EditText mEtSubject;
    private View mClearMessage;
    private View mClearSubject;

    @Override
    public void onDestroyView() {
        AnalyticsUtils.sendScreenView(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.sendScreenView("Invite Prepare Text Screen");

        View v = inflater.inflate(R.layout.invite_prepare_text, container, false);

        mInviteNext = v.findViewById(R.id.inviteTextNext);
        mInviteSeparator = v.findViewById(R.id.inviteTextSeparator);

        mEtMessage = (EditText) v.findViewById(R.id.inviteMessage);
        // Fills the invite_message format with the referral link using US locale rules, so the
        // result does not depend on the device locale. The text is set before the watcher is
        // added, so it triggers no watcher; the clear button and Next keep their layout visibility
        // until the first edit.
        mEtMessage.setText(String.format(Locale.US, getString(R.string.invite_message), FacesInHttpClient.getReferralLink()));
        // This watcher calls updateVisibility, which reads mEtSubject. mEtSubject is assigned only
        // further down, so the message text must not change before then.
        mEtMessage.addTextChangedListener(mMessageChangeListener);
        mEtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        mClearMessage = v.findViewById(R.id.inviteClearMessage);
        mClearMessage.setOnClickListener(onClearMessageListener);

        mEtSubject = (EditText) v.findViewById(R.id.inviteSubject);
        mEtSubject.addTextChangedListener(mSubjectChangeListener);
        mEtSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        mClearSubject = v.findViewById(R.id.inviteClearSubject);
        mClearSubject.setOnClickListener(onClearSubjectListener);

        // Sends the current subject and message. The activity, not a parent fragment, must
        // implement OnTextChosenListener, or the cast throws ClassCastException.
        mInviteNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnTextChosenListener) getActivity()).onTextChosen(mEtSubject.getText().toString(), mEtMessage.getText().toString());
            }
        });

        return v;
    }

    /**
     * Emptying the text also fires mMessageChangeListener, which hides this button and updates
     * Next as well; the explicit calls repeat that work.
     */
    private View.OnClickListener onClearMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mEtMessage.setText("");
            mClearMessage.setVisibility(View.GONE);
            updateVisibility();
        }
    };

    private TextWatcher mMessageChangeListener =
        new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace counts as text: a single space makes the clear button visible and
                // counts toward enabling Next.
                if (s != null && s.length() > 0) {
                    mClearMessage.setVisibility(View.VISIBLE);
                } else {
                    mClearMessage.setVisibility(View.GONE);
                }
                updateVisibility();
            }
        };

    private View.OnClickListener onClearSubjectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mEtSubject.setText("");
            mClearSubject.setVisibility(View.GONE);
            updateVisibility();
        }
    };

    private TextWatcher mSubjectChangeListener =
        new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Same rule as the message watcher, applied to the subject field and its clear button.
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    mClearSubject.setVisibility(View.VISIBLE);
                } else {
                    mClearSubject.setVisibility(View.GONE);
                }
                updateVisibility();
            }
        };

    /**
     * Both fields need at least one character. For example, subject "Hi" with an empty message
     * hides Next and its separator.
     */
    protected void updateVisibility() {
        if (mEtMessage.getText().toString().length() != 0 && mEtSubject.getText().toString().length() != 0) {
            mInviteNext.setVisibility(View.VISIBLE);
            mInviteSeparator.setVisibility(View.VISIBLE);
        } else {
            mInviteNext.setVisibility(View.GONE);
            mInviteSeparator.setVisibility(View.GONE);
        }
    }
}
