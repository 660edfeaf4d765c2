/*
 * Shows a form for one locally stored contact, used both to add a new contact and to edit an
 * existing one depending on the launching intent's "isAdd" extra. In edit mode, onCreate loads the
 * record by its "id" extra and fills the fields. Saving runs validate, copies the fields into the
 * record, and derives its index letter in pinYinLocalContact before writing it with SugarRecord.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.Utils;
import com.company.project.view.NToast;
import com.github.promeg.pinyinhelper.Pinyin;
import com.orm.SugarRecord;

public class ContactDeatilsActivity extends BaseActivity implements View.OnClickListener {

    private EditText editName;
    private EditText editMobile;
    private EditText editBeiDouhao;

    private Button btnSave;
    private Button btnCancel;
    /**
     * Holds the intent's "isAdd" flag, which defaults to false. This means edit mode unless the
     * caller asks for add mode.
     */
    private Boolean isAdd;
    private String title;

    private LocalContact localContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_contact_deatils);


        editName = (EditText) findViewById(R.id.edit_name);
        editMobile = (EditText) findViewById(R.id.edit_mobile);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        editBeiDouhao = (EditText) findViewById(R.id.edit_beidou_hao);

        title = getIntent().getStringExtra("title");
        // The assignment and the test share one expression. When "isAdd" is absent or false, the
        // record is looked up by the "id" extra (default 0) and its name, mobile and BeiDou number
        // prefill the form.
        if (!(isAdd = getIntent().getBooleanExtra("isAdd", false))) {
            Long id = getIntent().getLongExtra("id", 0);
            localContact = SugarRecord.findById(LocalContact.class, id);
            editName.setText(localContact.getName());
            editMobile.setText(localContact.getMobile());
            editBeiDouhao.setText(localContact.getBeiDouHao());
        } else {
            localContact = new LocalContact();
        }
        setTitle(title);
    }

    private boolean validate() {
        if (editName.getText() == null || "".equals(editName.getText().toString())) {
            NToast.shortToast(this, "姓名不能为空");
            return false;
        }
        // At least one of the two numbers is required, but only a non-empty mobile is checked for
        // format. A contact with only a BeiDou number passes.
        if (TextUtils.isEmpty(editBeiDouhao.getText().toString()) &&
                TextUtils.isEmpty(editMobile.getText().toString())) {
            NToast.shortToast(this, "北斗号或手机号至少要填写一个");
            return false;
        }
        if (!TextUtils.isEmpty(editMobile.getText().toString()) && !Utils.checkCellphone(editMobile.getText().toString())) {
            NToast.shortToast(this, "请输入正确的手机号");
            return false;
        }
        return true;
    }

    /**
     * Reads the first character of the name, which validate has already required to be non-empty.
     * A Chinese character gives the first letter of its pinyin, an ASCII letter gives itself, and
     * anything else gives "#". The result is stored uppercased: "li" gives "L" and "3rd" gives
     * "#".
     */
    private LocalContact pinYinLocalContact(LocalContact contact) {
        char ch = contact.getName().charAt(0);
        String s = "";
        if (Pinyin.isChinese(ch)) {
            s += Pinyin.toPinyin(contact.getName().charAt(0)).charAt(0);
        } else if ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z') {
            s += ch;
        } else {
            s += "#";
        }
        contact.setLetter(s.toUpperCase());
        return contact;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnSave.getId()) {
            if (validate()) {
                localContact.setMobile(editMobile.getText().toString());
                localContact.setName(editName.getText().toString());
                localContact.setBeiDouHao(editBeiDouhao.getText().toString());

                localContact = pinYinLocalContact(localContact);

                long rowId = 0;
                // Only a record created in add mode that has never been saved takes the plain
                // insert path.
                if (isAdd && localContact.getId() == null) {
                    rowId = LocalContact.save(localContact);

                } else {
                    // re-insert the edited contact as a new record
                    SugarRecord.delete(localContact);
                    localContact.setId(null);
                    rowId = LocalContact.save(localContact);
                }
                // The screen closes with RESULT_CONTACT_EDIT only when save returns a positive
                // row id. Otherwise it stays open and shows no message.
                if (rowId > 0) {
                    NToast.shortToast(this, "保存成功");
                    setResult(CommConstants.RESULT_CONTACT_EDIT);
                    finish();
                }
            }
        } else if (v.getId() == btnCancel.getId()) {
            finish();
        }
    }
}
