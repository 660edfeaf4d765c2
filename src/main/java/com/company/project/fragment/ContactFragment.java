/*
 * Lists contacts merged from the device address book and a local Sugar ORM table, grouped by first
 * letter and navigable with a side letter bar. onCreateView builds the adapter and its delete and
 * edit handlers, wires the views in initView, then calls loadContact; the refresh image and
 * refershData rerun loadContact. loadContact reads every raw contact id, collects each one's name
 * and phone from the data table, skips phones already in the list, stores the new ones, then
 * pinYinLocalContact assigns letters and sorts before the list reaches the adapter. The hosting
 * context must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.company.project.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.ContactDeatilsActivity;
import com.company.project.adapter.ContactAdapter;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.view.SideBar;
import com.github.promeg.pinyinhelper.Pinyin;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String TAG = ContactFragment.class.getName();

    private String mParam1;
    private String mParam2;

    /**
     * The host, set in onAttach and cleared in onDetach; onButtonPressed checks it for null.
     */
    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private SideBar sideBar;
    private ContactAdapter contactAdapter;
    private ImageView imgRefersh;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ContactFragment.
     */
    public static ContactFragment newInstance(String param1, String param2) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ContactFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created without newInstance, leaving both params
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    private void initView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // contactAdapter must already exist here; onCreateView creates it before calling initView.
        recyclerView.setAdapter(contactAdapter);
        contactAdapter.setEmptyView(R.layout.view_empty, recyclerView);
        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        imgRefersh = (ImageView) view.findViewById(R.id.img_refresh);

        imgRefersh.setOnClickListener(this);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // The adapter maps the letter's first character to the first row in that section,
                // or -1 when no contact has that letter, in which case nothing scrolls.
                int position = contactAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    smoothMoveToPosition(recyclerView, position);
                }
            }
        });

    }


    /**
     * Target position and flag recorded by smoothMoveToPosition when the target lies below the
     * last visible row.
     */
    private int mToPosition;
    private boolean mShouldScroll;

    /**
     * 滑动到指定位置
     *
     * @param mRecyclerView
     * @param position
     */
    private void smoothMoveToPosition(RecyclerView mRecyclerView, final int position) {
        // 第一个可见位置
        int firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0));
        // 最后一个可见位置
        int lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1));
        // Example with rows 10 to 20 on screen: a target of 5 or 30 is reached through
        // smoothScrollToPosition, while a target of 15 is child index 5, and the list scrolls by
        // that child's top so row 15 lands at the top.
        if (position < firstItem) {
            // 第一种可能:跳转位置在第一个可见位置之前
            mRecyclerView.smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            // 第二种可能:跳转位置在第一个可见位置之后
            int movePosition = position - firstItem;
            // Guards against a child index outside the laid-out children before getChildAt is
            // dereferenced.
            if (movePosition >= 0 && movePosition < mRecyclerView.getChildCount()) {
                int top = mRecyclerView.getChildAt(movePosition).getTop();
                // 这里这个top其实是 跳转到的position位置的Item居顶部的距离
                mRecyclerView.smoothScrollBy(0, top);
            }
        } else {
            // 第三种可能:跳转位置在最后可见项之后
            mRecyclerView.smoothScrollToPosition(position);
            mToPosition = position;
            // 记录需要跳转到的位置
            mShouldScroll = true;
        }

    }

    /**
     * Public entry point for the host to reload and re-sort the list.
     */
    public void refershData() {
        loadContact();
    }

    private void loadContact() {
        //本地保存的联系人
        List<LocalContact> localContacts = SugarRecord.listAll(LocalContact.class);

        // getActivity() must be non-null, so this only works while the fragment is attached.
        final ContentResolver cr = getActivity().getContentResolver();

        // A one-element final array lets one reference be reassigned on each pass; every raw
        // contact gets a fresh LocalContact.
        final LocalContact[] contact = {null};
        //联系人Uri
        final Uri raw_contact_uri = Uri.parse("content://com.android.contacts/raw_contacts");
        //查询数据的ContentProvider的URI
        final Uri data_uri = Uri.parse("content://com.android.contacts/data");

        Cursor cursor1 = null;

        // Reads only the contact_id column; each row's value is then used as the raw_contact_id
        // filter on the data table.
        cursor1 = cr.query(raw_contact_uri, new String[]{"contact_id"}, null, null, null);

        try {
            // Two paths. If the local table has rows, each new contact is saved as it is found. If
            // it is empty, new contacts are collected and saved in one batch.
            if (localContacts != null && localContacts.size() != 0) {

                while (cursor1.moveToNext()) {
                    String contact_id = cursor1.getString(0);
                    //根据contact_id查询联系人信息
                    contact[0] = new LocalContact();
                    contact[0].setContactId(contact_id);


                    // Fetches every data row for this id as data1 and mimetype pairs; one contact
                    // can have several name and phone rows.
                    Cursor cursor2 = cr.query(data_uri, new String[]{"data1", "mimetype"}, "raw_contact_id=?", new String[]{contact_id}, null);
                    while (cursor2.moveToNext()) {
                        String[] columnNames = cursor2.getColumnNames();
                        String data1 = cursor2.getString(0);

                        Log.v(TAG, contact_id + ":" + data1);
                        String mimetype = cursor2.getString(1);
                        // Any mimetype ending in "name" sets the name. A later matching row
                        // overwrites an earlier one, so the last one read wins.
                        if (mimetype.endsWith("name")) {
                            contact[0].setName(data1);
                        }

                        if (mimetype.contains("vnd.android.cursor.item/phone")) {

                            // Spaces are stripped before storing, so "123 456 789" is saved as
                            // "123456789" and matches stored numbers written the same way; as with
                            // names, only the last phone row is kept.
                            data1 = data1.replace(" ", "");

                            contact[0].setMobile(data1);
                        }

                        Log.v(TAG, contact_id + ":" + mimetype);

                    }
                    cursor2.close();
                    // Dedupe is by mobile only. Because new contacts are appended to
                    // localContacts, a second device contact with the same phone is also skipped.
                    // Entries that are null or have a null mobile never count as matches.
                    boolean canAdd = true;
                    for (int i = 0; i < localContacts.size(); i++) {
                        if (localContacts.get(i) == null || localContacts.get(i).getMobile() == null)
                            continue;
                        if (localContacts.get(i).getMobile().equals(contact[0].getMobile())) {
                            canAdd = false;
                            break;
                        }
                    }
                    // Contacts without a phone are never added, whatever their name.
                    if (canAdd && contact[0].getMobile() != null && !"".equals(contact[0].getMobile())) {
                        localContacts.add(contact[0]);
                        SugarRecord.save(contact[0]);
                    }

                }
                cursor1.close();
            } else {

                while (cursor1.moveToNext()) {
                    String contact_id = cursor1.getString(0);
                    //根据contact_id查询联系人信息
                    contact[0] = new LocalContact();
                    contact[0].setContactId(contact_id);


                    Cursor cursor2 = cr.query(data_uri, new String[]{"data1", "mimetype"}, "raw_contact_id=?", new String[]{contact_id}, null);
                    while (cursor2.moveToNext()) {
                        String[] columnNames = cursor2.getColumnNames();
                        String data1 = cursor2.getString(0);

                        Log.v(TAG, contact_id + ":" + data1);
                        String mimetype = cursor2.getString(1);
                        if (mimetype.endsWith("name")) {
                            contact[0].setName(data1);
                        }

                        if (mimetype.contains("vnd.android.cursor.item/phone")) {

                            data1 = data1.replace(" ", "");

                            contact[0].setMobile(data1);
                        }

                        Log.v(TAG, contact_id + ":" + mimetype);

                    }
                    cursor2.close();
                    boolean canAdd = true;
                    if (localContacts != null) {
                        for (int i = 0; i < localContacts.size(); i++) {
                            if (localContacts.get(i) == null || localContacts.get(i).getMobile() == null)
                                continue;
                            // && binds tighter than ||, so a contact is rejected when its
                            // non-empty phone starts with "400" or when its phone equals one
                            // already in the list; both tests run only for list entries with a
                            // non-null mobile.
                            if (contact[0].getMobile() != null && !"".equals(contact[0].getMobile()) && contact[0].getMobile().startsWith("400") || localContacts.get(i).getMobile().equals(contact[0].getMobile())) {
                                canAdd = false;
                                break;
                            }
                        }
                    }
                    if (canAdd && contact[0].getMobile() != null && !"".equals(contact[0].getMobile())) {
                        localContacts.add(contact[0]);
                    }

                }
                cursor1.close();
                // All collected contacts are written in one transaction, then reloaded from the
                // table so the list shown matches what was stored.
                SugarRecord.saveInTx(localContacts);
                localContacts = SugarRecord.listAll(LocalContact.class);

            }

            // Sorts the same list in place, so its return value is not needed here.
            pinYinLocalContact(localContacts);

            contactAdapter.setNewData(localContacts);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "存在不规则的手机号，请检查", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each contact gets one uppercase letter. A Chinese first character gives the first letter of
     * its pinyin, an ASCII letter gives itself, and anything else, or a null name, gives "#". For
     * example, "bob" becomes "B" and "9x" becomes "#". An empty name makes charAt(0) throw, which
     * loadContact's catch reports with its toast.
     */
    private List<LocalContact> pinYinLocalContact(List<LocalContact> mLocalContactList) {

        for (LocalContact contact : mLocalContactList) {
            String pinyin = "#";

            if (contact.getName() != null) {

                char firstChar = contact.getName().charAt(0);
                if (Pinyin.isChinese(firstChar)) {
                    pinyin = "" + Pinyin.toPinyin(contact.getName().charAt(0)).charAt(0);
                } else {
                    if ((firstChar >= 'a' && firstChar <= 'z') || (firstChar >= 'A' && firstChar <= 'Z')) {
                        pinyin = "" + firstChar;
                    }
                }
            }
            contact.setLetter(pinyin.toUpperCase());


        }
        // Puts "@" first, "#" last and the other letters in alphabetical order, so letters ["#",
        // "B", "A"] sort as A, B, #. Collections.sort is stable, so contacts with the same letter
        // keep their load order.
        Collections.sort(mLocalContactList, new Comparator<LocalContact>() {
            @Override
            public int compare(LocalContact o1, LocalContact o2) {
                if (o1.getLetter().equals(o2.getLetter())) {
                    return 0;
                } else if (o1.getLetter().equals("@")
                        || o2.getLetter().equals("#")) {
                    return -1;
                } else if (o1.getLetter().equals("#")
                        || o2.getLetter().equals("@")) {
                    return 1;
                } else {
                    return o1.getLetter().compareTo(o2.getLetter());
                }
            }
        });
        return mLocalContactList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        // The adapter starts empty and must exist before initView, which attaches it and sets its
        // empty view.
        contactAdapter = new ContactAdapter(R.layout.item_contacts, new ArrayList<LocalContact>());
        contactAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final LocalContact contact = contactAdapter.getItem(position);

                // Delete removes the row from the adapter and the database row in the same tap,
                // with no confirmation.
                if (view.getId() == R.id.text_delete) {
                    contactAdapter.remove(position);
                    SugarRecord.delete(contact);
                    contactAdapter.notifyDataSetChanged();
                } else if (view.getId() == R.id.text_edit) {
                    Intent intent = new Intent(getActivity(), ContactDeatilsActivity.class);
                    // Editing passes the database id and name with isAdd false, and the result
                    // comes back under REQUEST_CONTACT_EDIT.
                    intent.putExtra("id", contact.getId());
                    intent.putExtra("title", contact.getName());
                    intent.putExtra("isAdd", false);
                    startActivityForResult(intent, CommConstants.REQUEST_CONTACT_EDIT);

                }

            }
        });
        initView(view);
        // Contacts load during view creation, and the content resolver queries run on the calling
        // thread.
        loadContact();

        return view;
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the refresh image reloads; no other view registers this listener.
        if (v.getId() == imgRefersh.getId()) {
            loadContact();
        }
    }
}
