/*
 * Shows two tabs, a message list and a contact list, and swaps the matching fragments in one
 * container while restyling a two-button tab bar and the header. selectFragment owns the shared
 * state (mCurrentFrgment and mCurrentIndex), and the header button and result handling read that
 * state. Every tab switch calls setNormal, then setSelected, then selectFragment. The contact tab
 * needs READ_CONTACTS: if it is missing, EasyPermissions asks for it, a grant completes the
 * switch, and a denial closes the activity.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.fragment.ContactFragment;
import com.company.project.fragment.MessageListFragment;
import com.company.project.fragment.OnFragmentInteractionListener;
import com.company.project.global.StartBlueToothManager;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.view.NToast;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class BeiDouMessageActivity extends BaseActivity implements View.OnClickListener, OnFragmentInteractionListener, ViewPager.OnPageChangeListener, EasyPermissions.PermissionCallbacks {
    /**
     * Only the two selected backgrounds are applied: left for the message tab, right for the
     * contact tab.
     */
    private  Drawable normalLeftDrawable,normalRightDrawable,selectedLeftContainer,selectedRightContainer;
    private int normalBackGroundColor=0,selectedBackGroundColor=0;
    private int normalTextColor=0,selectedTextColor=0;
    /**
     * Tab position shown: 0 is messages, 1 is contacts; it indexes mFragments, titles and
     * headRightImages.
     */
    private int mCurrentIndex=0;
    private LinearLayout messageContainer,contactContainer;
    private TextView    textMessage,textContact;
    private ImageView imgContact,imgMessage;
    /**
     * Order matters: index 0 must be the message fragment and 1 the contact fragment to match the
     * parallel arrays below and the cast in onActivityResult.
     */
    private List<Fragment> mFragments=new ArrayList<>();
    /**
     * Fragment now visible; selectFragment hides it before showing the next one.
     */
    private Fragment mCurrentFrgment;
    private String[] titles=new String[]{"北斗短信","通讯录"};
    private int[] headRightImages=new int[]{R.mipmap.icon_edit,R.mipmap.icon_add4};
    private int[] normalContainerImages=new int[]{R.mipmap.icon_news,R.mipmap.icon_contacts2};
    private int[] selectedContainerImages=new int[]{R.mipmap.icon_news2,R.mipmap.icon_contacts};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before setNormal, or the views are still null; initFragments must run
        // before selectFragment(0), or mFragments.get(0) throws on the empty list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bei_dou_message);
        setHeadRightImageVisibility(View.VISIBLE);
        setTitle("北斗短信");
        initView();
        initFragments();
        setNormal();
        setSelected(messageContainer,textMessage,imgMessage,0);
        selectFragment(0);
    }

    private void initFragments() {
        mFragments.add(MessageListFragment.newInstance("test","test"));
        mFragments.add(ContactFragment.newInstance("test","test"));
    }

    /**
     * index must be 0 or 1, or the list and array lookups throw. For example, on the first
     * selectFragment(1) the message fragment is hidden, no ContactFragment is found by tag, so the
     * list instance is added under its class name; later calls find that tag and only show it.
     */
    public void selectFragment(int index){
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        if(mCurrentFrgment!=null){
            fragmentTransaction.hide(mCurrentFrgment);
        }
        // Looking up by class-name tag reuses a fragment the manager already holds instead of
        // adding a second copy of the same class.
        Fragment fragment = fragmentManager.findFragmentByTag(mFragments.get(index).getClass().getName());
        if(fragment==null){
            fragment=mFragments.get(index);
        }
        if(!fragment.isAdded()){
            fragmentTransaction.add(R.id.fragment_content,fragment,fragment.getClass().getName());
        }else{
            fragmentTransaction.show(fragment);
        }
        // commit only schedules the transaction; it runs later on the main thread.
        fragmentTransaction.commit();
        fragmentTransaction.show(fragment);
        // The rest records the new tab and sets the header title and button icon from the parallel
        // arrays.
        mCurrentFrgment=fragment;
        mCurrentIndex=index;
        setTitle(titles[index]);
        setHeadRightImageSrc(headRightImages[index]);
    }
    /**
     * Resources are read once here; both tab containers send their clicks to onClick.
     */
    private void initView() {
        normalLeftDrawable= getResources().getDrawable(R.drawable.bg_message_item_normal_left);
        normalRightDrawable= getResources().getDrawable(R.drawable.bg_message_item_normal_right);
        selectedLeftContainer= getResources().getDrawable(R.drawable.bg_message_left_item_bottom);
        selectedRightContainer= getResources().getDrawable(R.drawable.bg_message_right_item_bottom);
        normalBackGroundColor= getResources().getColor(R.color.white);
        selectedBackGroundColor= getResources().getColor(R.color.colorAccent);
        normalTextColor= getResources().getColor(R.color.text_selected_color);
        selectedTextColor= getResources().getColor(R.color.white);
        messageContainer= (LinearLayout) findViewById(R.id.message_container);
        contactContainer= (LinearLayout) findViewById(R.id.contact_container);
        textMessage= (TextView) findViewById(R.id.text_message);
        textContact= (TextView) findViewById(R.id.text_contact);
        imgMessage= (ImageView) findViewById(R.id.img_message);
        imgContact= (ImageView) findViewById(R.id.img_contact);
        messageContainer.setOnClickListener(this);
        contactContainer.setOnClickListener(this);
    }

    /**
     * Resets both tabs to the unselected look, so that only the tab passed to setSelected
     * afterwards is highlighted.
     */
    private void setNormal(){
        messageContainer.setBackground(null);
        contactContainer.setBackground(null);
        textContact.setTextColor(normalTextColor);
        textMessage.setTextColor(normalTextColor);
        imgMessage.setImageResource(normalContainerImages[0]);
        imgContact.setImageResource(normalContainerImages[1]);
    }

    private void setSelected(LinearLayout container,TextView textView,ImageView imageView,int position) {
        // The background is chosen by view id: the message container gets the left shape and any
        // other container the right shape.
        if(container.getId()==messageContainer.getId()){
            container.setBackground(selectedLeftContainer);
        }else {
            container.setBackground(selectedRightContainer);
        }
        textView.setTextColor(selectedTextColor);
        // position picks the selected icon, 0 for messages and 1 for contacts.
        imageView.setImageResource(selectedContainerImages[position]);
    }

    @Override
    public void onClick(View v) {
        // The message tab always switches. The contact tab switches now only if READ_CONTACTS is
        // already granted; otherwise it switches later through onPermissionsGranted with request
        // code 101.
        switch (v.getId()){
            case R.id.message_container:
                setNormal();
                setSelected(messageContainer,textMessage,imgMessage,0);
                selectFragment(0);
                break;
            case R.id.contact_container:
                if (EasyPermissions.hasPermissions(this,Manifest.permission.READ_CONTACTS)){
                    setNormal();
                    setSelected(contactContainer,textContact,imgContact,1);
                    selectFragment(1);
                } else {
                    // Ask for one permission
                    EasyPermissions.requestPermissions(this,"读取手机联系人",
                            101, Manifest.permission.READ_CONTACTS);
                }
                break;
        }
    }

    /**
     * Each hex string is turned into bytes and passed to StartBlueToothManager.dealMessages.
     */
    private void testAcceptMessage() {
        String[] messages={"2442421405012e1301030a2f2f037EAFEC2C091a",
                "244242140502B3C9B6BCCDA8D0C5B2E2CAD45B22",
                "244242140503BBECB7A2C4A3CABD5D2D21402356",
                "24424214050424255E262A28297E31323334352c",
                "2442420e05055F41424344452E1a"};
        for (String s : messages) {
            try {
                // A failure on one string is logged, and the loop moves on to the next string.
                StartBlueToothManager.getInstance().dealMessages(ByteHexStrUtils.hexStringToBytes(s));
            } catch (Exception e) {
                Log.v("MessageListFragment", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * No fragment interaction is handled.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * The header button means "new message" on the message tab and "add contact" on the contact
     * tab; only the contact screen is started for a result, with request code
     * REQUEST_CONTACT_ADD.
     */
    @Override
    public void onHeadRightButtonClick(View view) {
        // mCurrentIndex comes from the last selectFragment call, so the button follows the visible
        // tab.
        if(mCurrentIndex==0){
            Intent intent=new Intent(this, ChatActivity.class);
            intent.putExtra("title","新建短信");
            intent.putExtra("isAdd",true);
            startActivity(intent);
        }else if (mCurrentIndex==1){
            Intent intent=new Intent(this, ContactDeatilsActivity.class);
            intent.putExtra("title","添加联系人");
            intent.putExtra("isAdd",true);
            startActivityForResult(intent,CommConstants.REQUEST_CONTACT_ADD);
        }
    }

    /**
     * The page listener callbacks are empty, so page changes have no effect here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code; RESULT_CONTACT_EDIT from any
        // started activity reloads the contact list, which assumes mFragments index 1 is a
        // ContactFragment.
        if(resultCode==CommConstants.RESULT_CONTACT_EDIT){
            ((ContactFragment)mFragments.get(1)).refershData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passing this lets EasyPermissions call back onPermissionsGranted or onPermissionsDenied
        // below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 101 matches the request made from the contact-tab click; on a grant this repeats the
        // same three switching steps that click would have done.
        if(requestCode==101){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNormal();
                    setSelected(contactContainer,textContact,imgContact,1);
                    selectFragment(1);
                }
            });
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A refused contacts permission closes the whole screen, not just the contact tab, after
        // the toast.
        if(requestCode==101){
            NToast.shortToast(this,"授权被拒绝无法获取手机通讯录");
            finish();
        }
    }
}
