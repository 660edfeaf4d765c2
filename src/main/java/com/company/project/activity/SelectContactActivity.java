/*
 * Hosts ContactFragment so the user can pick one contact, and returns that contact to the caller.
 * The fragment is added only once READ_CONTACTS is held, either at once or after EasyPermissions
 * grants it; a denial closes the screen. The row tap is attached from outside the fragment,
 * through fragment lifecycle callbacks registered before any fragment is added.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.ContactAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.fragment.ContactFragment;
import com.company.project.fragment.OnFragmentInteractionListener;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.JsonUtils;
import com.company.project.view.NToast;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Picks the recipient of a message (ChatActivity, request 10). It shows the contact list of the
 * message screen (ContactFragment: stored and phone contacts by letter, with the SideBar); a tap on
 * a row returns result 11 with the contact as JSON in "jsonData". Like the contact tab it needs
 * READ_CONTACTS (request 101).
 */
public class SelectContactActivity extends BaseActivity implements OnFragmentInteractionListener, EasyPermissions.PermissionCallbacks {

    /**
     * Set in showContacts before the fragment is committed, so the lifecycle callback can
     * recognise it. It stays null until the permission is held.
     */
    private ContactFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        setTitle("选择联系人");
        // The rows get their tap once the fragment has made its list.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f == contactFragment) {
                    // Relies on the fragment's view holding a recycler_view whose adapter is
                    // already a ContactAdapter at the moment the view is created.
                    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
                    final ContactAdapter contactAdapter = (ContactAdapter) recyclerView.getAdapter();
                    // Replaces the adapter's item click listener with one that ends the screen on
                    // the first tap.
                    contactAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            LocalContact localContact = contactAdapter.getItem(position);
                            Intent data = new Intent();
                            data.putExtra("jsonData", JsonUtils.beanToJson(localContact));
                            setResult(CommConstants.RESULT_SELECT_CONTACT, data);
                            finish();
                        }
                    });
                }
            }
        }, false);
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            showContacts();
        } else {
            EasyPermissions.requestPermissions(this, "读取手机联系人", 101, Manifest.permission.READ_CONTACTS);
        }
    }

    private void showContacts() {
        contactFragment = ContactFragment.newInstance("select", "select");
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, contactFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A contact edited from a row (ContactDeatilsActivity, result 13) is shown changed.
        if (resultCode == CommConstants.RESULT_CONTACT_EDIT && contactFragment != null) {
            contactFragment.refershData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 101) {
            showContacts();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 101) {
            // Without the permission the screen has nothing to show, so it closes after the toast.
            NToast.shortToast(this, "授权被拒绝无法获取手机通讯录");
            finish();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
