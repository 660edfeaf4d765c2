/*
 * Lists the top-level usage-instruction items and opens the second level for the item tapped.
 * onCreate builds the list, shows the loading dialog and issues one request through BaseActivity's
 * request routing. doInBackground fetches the items synchronously for that code, and onSuccess
 * either loads them into the adapter or toasts the server message. Tapping a row passes the item's
 * description and code to UseInstucetionsTwoActivity.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.InstrucetionsAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultListJson;
import com.company.project.model.jimimodel.InstrucetionsOne;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.ArrayList;
import java.util.List;

public class UseInstructionsActivity extends BaseActivity{

    private InstrucetionsAdapter instrucetionsAdapter;

    private List<InstrucetionsOne> list;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("使用说明");
        setContentView(R.layout.activity_use_instructions);
        initView();
        LoadDialog.show(this);
        // The request code is routed to doInBackground and then to onSuccess; both switches must
        // use the same code.
        request(CommConstants.NET_GET_ONE_USE_INSTRUCETIONS);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        switch (requestCode){
            case CommConstants.NET_GET_ONE_USE_INSTRUCETIONS:
                // The result is a ResultListJson of InstrucetionsOne, the type onSuccess casts it
                // to. Other request codes fall through to the base class.
                return  mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetItems",InstrucetionsOne.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        switch (requestCode){
            case CommConstants.NET_GET_ONE_USE_INSTRUCETIONS:
                ResultListJson<InstrucetionsOne> resultListJson =  (ResultListJson<InstrucetionsOne>) result;
                // Code 0 means success. Any other code leaves the list unchanged and shows the
                // message from the reply.
                if (resultListJson.getCode() == 0) {
                    instrucetionsAdapter.setNewData(resultListJson.getData());
                } else {
                    NToast.shortToast(this,resultListJson.getMessage());
                }
        }
    }

    private void initView() {
        instrucetionsAdapter = new InstrucetionsAdapter(R.layout.item_instructions_level_one,new ArrayList<InstrucetionsOne>());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(instrucetionsAdapter);
        // The empty layout appears whenever the adapter holds no items, such as before the reply
        // arrives or after a failed one.
        instrucetionsAdapter.setEmptyView(R.layout.view_empty,recyclerView);
        instrucetionsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                InstrucetionsOne instrucetionsOne = (InstrucetionsOne) adapter.getItem(position);
                Intent intent = new Intent(UseInstructionsActivity.this,UseInstucetionsTwoActivity.class);
                // UseInstucetionsTwoActivity reads the extras title and code: title becomes its
                // screen title and code its itemCode query value.
                intent.putExtra("title",instrucetionsOne.getItemDesc());
                intent.putExtra("code",instrucetionsOne.getItemCode());
                UseInstructionsActivity.this.startActivity(intent);

            }
        });
    }
}
