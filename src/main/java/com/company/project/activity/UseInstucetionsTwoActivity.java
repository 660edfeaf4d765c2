/*
 * Shows the functions under one instruction item and opens the help page of the function tapped.
 * onCreate reads the item's title and code from the intent and requests the function list. A tap
 * stores the chosen function and requests its page url. doInBackground builds both queries from
 * code, adding the chosen functionNo for the page. onSuccess either fills the list or starts
 * WebViewActivity with the returned url and the function's description as its title.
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
import com.company.project.adapter.InstrucetionsTwoAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.jimimodel.InstrucetionsTwo;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.ArrayList;

public class UseInstucetionsTwoActivity extends BaseActivity {


    private RecyclerView recyclerView;

    private InstrucetionsTwoAdapter instrucetionsAdapter;

    private String title;

    /**
     * Item code passed in by the top-level list; both requests send it as itemCode.
     */
    private String code;

    /**
     * Function last tapped. doInBackground and onSuccess both read it for NET_GET_HTML_URL, and it
     * is null until the first tap.
     */
    private InstrucetionsTwo selectedInstrucetionsTwo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_instucetions_two);
        title = getIntent().getStringExtra("title");
        code = getIntent().getStringExtra("code");
        setTitle(title);
        initView();
        LoadDialog.show(this);
        request(CommConstants.NET_GET_TWO_USE_INSTRUCETIONS);
    }

    private void initView() {
        // Functions reuse the row layout of the top-level list.
        instrucetionsAdapter = new InstrucetionsTwoAdapter(R.layout.item_instructions_level_one,new ArrayList<InstrucetionsTwo>());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(instrucetionsAdapter);
        instrucetionsAdapter.setEmptyView(R.layout.view_empty,recyclerView);
        instrucetionsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The selection is stored in a field because the request runs later on a background
                // thread and reads it there. The description in onSuccess is also read from this
                // field, so a second tap before the reply arrives replaces it.
                selectedInstrucetionsTwo = (InstrucetionsTwo) adapter.getItem(position);
                // No loading dialog is shown for this request, unlike the function list's.
                request(CommConstants.NET_GET_HTML_URL);
            }
        });
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_GET_TWO_USE_INSTRUCETIONS) {
            // NET_GET_TWO_USE_INSTRUCETIONS returns a list envelope and NET_GET_HTML_URL a
            // single-value envelope; onSuccess casts by the same codes.
            return  mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetFunctions&itemCode="+code,InstrucetionsTwo.class);
        } else if (requestCode == CommConstants.NET_GET_HTML_URL) {
            // Example: code A1 and functionNo 3 append
            // method=GetFunctionHtml&itemCode=A1&functionNo=3 to the servlet path.
            return  mRequestManager.getResultSync("LocationService/api.Servlet?method=GetFunctionHtml&itemCode="+code+"&functionNo="
                    +selectedInstrucetionsTwo.getFunctionNo(),String.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_TWO_USE_INSTRUCETIONS) {
            ResultListJson<InstrucetionsTwo> resultListJson =  (ResultListJson<InstrucetionsTwo>) result;
            // Code 0 fills the list. Otherwise the server message is toasted and the list keeps
            // its content.
            if (resultListJson.getCode() == 0) {
                instrucetionsAdapter.setNewData(resultListJson.getData());
            } else {
                NToast.shortToast(this,resultListJson.getMessage());
            }
        } else if  (requestCode == CommConstants.NET_GET_HTML_URL) {
            // The reply's data goes to WebViewActivity as the page url under the
            // CommConstants.WEB_URL key.
            ResultJson<String>  resultJson = (ResultJson<String>) result;
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("title",selectedInstrucetionsTwo.getFunctionDesc());
            intent.putExtra(CommConstants.WEB_URL,resultJson.getData());
            startActivity(intent);
        }
    }
}
