/*
 * Shows the student's chat as a dialog fragment. View creation and the start, stop and destroy
 * steps are delegated to a chat helper built in onCreateView, which the fragment lifecycle runs
 * before onStart.
 */
package com.android.bthsrv.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class StudentFragmentChat extends DialogFragment {
    private ChatHelperBase chatHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.chatHelper = new StudentChatHelper(this, inflater, container);
        return this.chatHelper.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        chatHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        chatHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chatHelper.onDestroy();
    }


    /**
     * Hides the send-to-all checkbox. Its target is always a one-element list holding only
     * TYPE_TEACHER.
     */
    class StudentChatHelper extends  ChatHelperBase {
        public StudentChatHelper(Fragment fragment, LayoutInflater inflater, ViewGroup container) {
            super(fragment, inflater, container);
            checkBoxToAll.setVisibility(View.GONE);
        }

        @Override
        public ArrayList<String> getTarget() {
            ArrayList<String> l = new ArrayList<>();
            l.add("TYPE_TEACHER");
            return l;
        }
    }
}
