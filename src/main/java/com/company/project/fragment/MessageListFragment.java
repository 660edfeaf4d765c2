/*
 * Shows one row per conversation, each a stored latest-message record, in a pull-to-refresh list
 * backed by SugarRecord tables. Rows are reloaded from the database on every resume and on each
 * swipe. Tapping a row's content opens the chat screen, marks that record read and lowers the
 * stored unread total. Tapping its delete control records the position and asks for confirmation,
 * and only a confirmed dialog removes the record, the conversation's SMS rows and its share of the
 * unread total. The host activity must implement OnFragmentInteractionListener, which is checked
 * on attach.
 */
package com.company.project.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.R;
import com.company.project.activity.ChatActivity;
import com.company.project.adapter.MessageListAdapter;
import com.company.project.model.BestNewMessage;
import com.company.project.model.LocalConfig;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.OrdinaryDialog;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the latest message of each conversation.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 */
public class MessageListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle keys under which newInstance stores its two arguments and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity as a listener; set in onAttach and cleared in onDetach, so it is null while
     * detached.
     */
    private OnFragmentInteractionListener mListener;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessageListAdapter messageListAdapter;
    private OrdinaryDialog ordinaryDialog;
    /**
     * Adapter position of the row whose delete control was tapped. The child-click listener writes
     * it before showing the dialog, and the dialog callback reads it on confirm, so it always
     * holds the most recently tapped row.
     */
    private int waitDeletePosition;

    public MessageListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessageListFragment.
     */
    public static MessageListFragment newInstance(String param1, String param2) {
        // Arguments go through a Bundle rather than constructor parameters, because the framework
        // recreates fragments with the empty constructor and restores only the arguments.
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Removes the row at position together with its data: the record itself, the SMS rows of that
     * conversation, and its unread count from the stored total. The record is read before the row
     * leaves the adapter, because afterwards the position refers to another row or to none.
     */
    private void deleteData(int position){
        BestNewMessage tempBestNewMessage = messageListAdapter.getItem(position);
        SugarRecord.delete(messageListAdapter.getItem(position));
        // A contact may match on either of its two numbers. If one is found, SMS rows under both
        // of the contact's numbers are deleted, with a missing number replaced by an empty string
        // so each placeholder still gets a value.
        List<LocalContact> contacts = SugarRecord.find(LocalContact.class,"MOBILE = ? or BEI_DOU_HAO = ?",tempBestNewMessage.getPhoneNum(), tempBestNewMessage.getPhoneNum() );
        if(contacts.size() > 0){
            SugarRecord.executeQuery("delete from SMS_MESSAGE WHERE PHONE_NUM = ? or PHONE_NUM = ? "
                    ,contacts.get(0).getMobile()==null?"":contacts.get(0).getMobile(), contacts.get(0).getBeiDouHao()==null?"":contacts.get(0).getBeiDouHao() );
        }else {
            SugarRecord.executeQuery("delete from SMS_MESSAGE WHERE PHONE_NUM = ? or PHONE_NUM = ? ",tempBestNewMessage.getPhoneNum());
        }
        messageListAdapter.remove(position);
        messageListAdapter.notifyDataSetChanged();
        // Only conversations that still have unread messages touch the stored total.
        if(tempBestNewMessage.getNoReadCount() > 0){
            List<LocalConfig> configList = SugarRecord.find(LocalConfig.class,"NAME = ?","短信未读数量");
            if(configList != null && configList.size() >= 1) {
                // The stored total is lowered by this conversation's count and clamped at zero: a
                // stored 5 minus 7 writes "0", and 5 minus 2 writes "3". Nothing is written when
                // the config row is absent.
                int noReadCount = Integer.parseInt(configList.get(0).getValue()) - tempBestNewMessage.getNoReadCount();
                SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", noReadCount<=0?"0":noReadCount+"","短信未读数量");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeRefreshLayout.setOnRefreshListener(this);
        messageListAdapter = new MessageListAdapter(R.layout.item_message, new ArrayList<BestNewMessage>());
        recyclerView.setAdapter(messageListAdapter);
        // The empty layout is shown whenever the list has no rows, including before the first
        // loadData.
        messageListAdapter.setEmptyView(R.layout.view_empty, recyclerView);
        // Created once per view; the same dialog is reused for every delete request.
        ordinaryDialog = new OrdinaryDialog(getActivity(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if(confirm) {
                    deleteData(waitDeletePosition);
                }
            }
        });
        ordinaryDialog.setContent("您确认删除吗?");
        ordinaryDialog.setShowCancel(true);
        messageListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.text_delete) {

                    waitDeletePosition = position;
                    ordinaryDialog.show();
                }
                if (view.getId() == R.id.layout_content) {
                    // Opens the chat for this conversation, passing the row's surname as the title
                    // and its phone number.
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    BestNewMessage bestNewMessage = (BestNewMessage) adapter.getItem(position);
                    intent.putExtra("title", bestNewMessage.getSurname());
                    intent.putExtra("phoneNum", bestNewMessage.getPhoneNum());
                    intent.putExtra("isAdd", false);
                    startActivity(intent);
                    // The count is kept before it is reset so that the same amount can be taken
                    // off the stored total after the record is rewritten.
                    int noReadCount = bestNewMessage.getNoReadCount();//未读数量
                    bestNewMessage.setNoReadCount(0);//设置为已读
                    // The record is deleted and then saved again with a null id, so the save
                    // writes a new row holding the zero count. The total is lowered only when that
                    // save returns a positive id.
                    SugarRecord.delete(bestNewMessage);//重新保存最新消息纪录
                    bestNewMessage.setId(null);
                    if(SugarRecord.save(bestNewMessage)>0){
                        List<LocalConfig> configList = SugarRecord.find(LocalConfig.class,"NAME = ?","短信未读数量");
                        if(configList != null && configList.size() >= 1) {
                            // Same clamp as in deleteData: a stored 3 minus 4 unread writes "0".
                            int count = Integer.parseInt(configList.get(0).getValue()) - noReadCount;

                            SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", count<=0?"0":count+"","短信未读数量");
                        }
                    }
                }
            }
        });
        return view;
    }


    /**
     * Builds two in-memory sample rows, one read and one with a single unread message, without
     * phone numbers and without touching the database.
     */
    private List<BestNewMessage> getTestData() {
        List<BestNewMessage> list = new ArrayList<>();
        BestNewMessage bestNewMessage1 = new BestNewMessage();
        bestNewMessage1.setContent("我已到达目的地，请放心！");
        bestNewMessage1.setDatetime(new Date());
        bestNewMessage1.setNoReadCount(0);
        bestNewMessage1.setSurname("王");
        BestNewMessage bestNewMessage2 = new BestNewMessage();
        bestNewMessage2.setContent("我已到达目的地，请放心！");
        bestNewMessage2.setDatetime(new Date());
        bestNewMessage2.setNoReadCount(1);
        bestNewMessage2.setSurname("陈");
        list.add(bestNewMessage1);
        list.add(bestNewMessage2);
        return list;
    }

    /**
     * Replaces the adapter's rows with every stored latest-message record, in the order listAll
     * returns them. It then stops the refresh spinner, whether the reload came from a swipe or
     * from onResume.
     */
    private void loadData(){
        List<BestNewMessage> bestNewMessageList = SugarRecord.listAll(BestNewMessage.class);
        messageListAdapter.setNewData(bestNewMessageList);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Forwards a URI to the host activity; does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up changes made while another screen, such as the chat, was in
        // front.
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // A swipe reloads in the same way as resuming.
        loadData();
    }
}
