/*
 * Shared table of int codes and string keys for the app's screens. REQUEST_ codes go to
 * startActivityForResult, RESULT_ codes to setResult and back through onActivityResult, and NET_
 * codes to request(), where AddDeviceActivity and AddBangActivity branch on them in doInBackground
 * and onSuccess. PERMISSION_ codes are written in hex, unlike the rest.
 */
package com.company.project;

public class CommConstants {
    /**
     * 0x01 and 0x000 below are simply 1 and 0 in decimal.
     */
    public static final int SEND = 0x01;

    /**
     * WEB_URL and M_TITLE are string keys, not numeric codes, so they never meet the int ranges.
     */
    public static String WEB_URL = "url";

    public static final int ACCEPT = 0x000;
    public static final String M_TITLE = "title";
    //登录请求码
    public static final int LOGIN_REQUEST = 1;

    //切换账号请求请求码
    public static final int REQUEST_SWITCH_ACCOUNT = 3;
    //切换账号返回码
    public static final int RESULT_SWITCH_ACCOUNT = 2;
    //定位设备请求码
    public static final int REQUEST_POSITION_DEVICE = 5;
    //定位设备返回码
    public static final int RESULT_POSITION_DEVICE = 4;
    //编辑设备请求码
    public static final int REQUEST_EDIT_DEVICE = 7;
    //编辑设备返回码
    public static final int RESULT_EDIT_DEVICE = 6;
    //蓝牙连接请求码
    public static final int REQUEST_BLUETOOTH_CONNECT = 8;
    //蓝牙连接返回码
    public static final int RESULT_BLUETOOTH_CONNECT = 9;
    //选择号请求码
    public static final int REQUEST_SELECT_CONTACT = 10;
    //选择号返回码
    public static final int RESULT_SELECT_CONTACT = 11;
    //联系人修改请求码
    public static final int REQUEST_CONTACT_EDIT = 12;
    //联系人修改返回码
    public static final int RESULT_CONTACT_EDIT = 13;
    //扫码请求码
    public static final int REQUEST_SCAN_CODE = 14;
    //扫码返回码 ime 1 sn 2
    public static final int RESULT_SCAN_CODE_IMEI = 15;
    //关闭主界面请求码
    public static final int REQUEST_CLOSE_MAIN = 16;
    //关闭主界面返回码
    public static final int RESULT_CLOSE_MAIN = 17;
    //关闭登录界面请求码
    public static final int REQUEST_CLOSE_LOGIN = 17;
    //关闭登录界面返回码
    public static final int RESULT_CLOSE_LOGIN = 18;

    //添加设备请求码
    public static final int REQUEST_ADD_DEVICE = 19;
    //添加设备返回码
    public static final int RESULT_ADD_DEVICE = 20;
    //编辑用户请求码
    public static final int REQUEST_EDIT_USER = 21;
    //编辑用户返回码
    public static final int RESULT_EDIT_USER = 22;
    //添加联系人请求码
    public static final int REQUEST_CONTACT_ADD = 23;
    //添加联系人返回码
    public static final int RESULT_CONTACT_ADD = 24;
    //扫码返回码 SN
    public static final int RESULT_SCAN_CODE_SN = 25;
    //邀请用户请求码
    public static final int REQUEST_INVITE_USER = 26;
    //添加邦请求码
    public static final int REQUEST_ADD_BANG = 26;
    //添加邦返回码
    public static final int RESULT_ADD_BANG = 27;

    //添加权限请求码
    public static final int PERMISSION_CAMERA = 0x065;
    /**
     * Hex literals: PERMISSION_CAMERA's 0x065 is 101, this is 102, 0x067 is 103 and 0x068 is 104
     * in decimal; the 0x prefix means the leading zero does not make them octal.
     */
    public static final int PERMISSION_STORAGE = 0x066;
    public static final int PERMISSION_AUDIO = 0x067;
    public static final int PERMISSION_LOCATION_PUBLISH = 0x068;
    //定位权限
    public static final int PERMISSION_LOCATION = 0x068;
    //NET UTILS CODE
    public static final int NET_USER_LOGIN = 5;//根据账号密码登陆
    /**
     * NET_ numbers overlap the REQUEST_ and RESULT_ ranges, e.g. NET_USER_LOGIN and
     * REQUEST_POSITION_DEVICE are both 5; that does not clash because NET_ codes travel through
     * request() rather than startActivityForResult.
     */
    public static final int NET_ACCOUNTS_LIST = 6;//查询账号列表
    public static final int NET_GET_DEVICES = 7;//根据用户ID查询设备列表
    public static final int NET_GET_FINAL_LOCATIONS = 8;//查询多个设备最终位置
    public static final int NET_MODIFYUSER = 9;//修改用户
    public static final int NET_LIST_DEVICES = 10;//查询用户的所有设备列表
    public static final int NET_GET_TRACE = 11;//查询轨迹
    public static final int NET_UNBIND_DEVICE = 12;//解绑设备
    public static final int NET_WARN_LIST = 13;//警告列表  存在未读
    public static final int NET_DELETE_WARN = 14;//删除单个或多个警告
    public static final int NET_GET_DEVICE_DETAIL = 15;//获取设备详情
    public static final int NET_GET_SAVE_DEVICE = 16;//获取设备运行状态是否保存
    public static final int NET_SEND_PIN = 17;//发送验证码
    public static final int NET_FORGET_PASSWORD = 18;//通过手机忘记密码
    public static final int NET_CHECKED_PIN = 18;//检测验证吗
    public static final int NET_SIGN_ACCOUNT = 19;
    public static final int NET_EDIT_PASSWORD = 20;
    /**
     * AddDeviceActivity passes this to request(): doInBackground builds a BindDevice query and
     * onSuccess shows the success dialog on server code 0.
     */
    public static final int NET_ADD_DEVICE = 21;//添加设备
    public static final int NET_BACK_GET_FINAL_LOCATIONS = 22;//查询多个设备最终位置
    public static final int NET_GET_ONE_USE_INSTRUCETIONS = 23;//获取常用指令
    public static final int NET_GET_TWO_USE_INSTRUCETIONS = 24;//获取二级指令
    public static final int NET_GET_HTML_URL = 25;//获取网页地址
    public static final int NET_FEED_BACK = 26;//发送反馈给服务器
    public static final int NET_GET_SHIP_INFO = 27;//获取渔船信息
    public static final int NET_ADD_SHIP_INFO = 28;//添加渔船信息
    public static final int NET_AMEND_SHIP_INFO = 29;//修改渔船信息
    public static final int NET_MSG_TYPE = 29;//消息类型查询接口
    public static final int DELETE_USER = 30;//删除用户
    public static final int NET_GET_SHIP_TYPE = 31;//获取船舶类型
    public static final int NET_DISMANTLE_DEVICE = 32;//拆除设备
    /**
     * AddBangActivity sends this as an AddNeighbors query; NET_GET_USER_SHIPS below loads its ship
     * list through GetNeighbors with type=1.
     */
    public static final int NET_ADD_BANG = 33;//添加跟帮
    public static final int NET_GET_USER_SHIPS = 34;//获取用户船列表
    public static final int NET_GET_GROUP_FOR_MINE = 35;//我的
    public static final int NET_GET_GROUP_FOR_OTHER = 36;//他的
    public static final int NET_ADD_MEMBER = 37;//添加成员
    public static final int NET_GET_GROUP_USERS = 38;//获取群成员
    /**
     * The number in these names differs from the code value: NET_GET_BASE_DATA_1008 is 39, 1012 is
     * 43.
     */
    public static final int NET_GET_BASE_DATA_1008 = 39;//渔船类型
    public static final int NET_GET_BASE_DATA_1009 = 40;//渔获种类
    public static final int NET_GET_BASE_DATA_1010 = 41;//作业方式
    public static final int NET_GET_BASE_DATA_1011 = 42;//渔获等级
    public static final int NET_GET_BASE_DATA_1012 = 43;//产品状态
    public static final int NET_GET_INOUT_PORT = 44;//进出港动作
    public static final int NET_SAVE_INOUT_PORT = 45;//保存进出港日志
    public static final int NET_GET_IN_OUT_PORT_CREW = 46;//获取进出港船员健康信息
    public static final int NET_ADD_IN_OUT_PORT_CREW = 47;//添加进出港船员健康信息
    public static final int NET_DELETE_IN_OUT_PORT_CREW = 48;//删除进出港船员健康信息
    public static final int NET_UPLOAD_SINGLE_PHONE = 49;//上传单个人电话
    public static final int NET_SAVE_IN_OUT_PORT_CREW = 50;//保存进出港船员健康信息（后台配置属性）
    public static final int NET_MODIFY_IN_OUT_PORT_CREW = 51;//修改进出港船员健康信息
    /**
     * Refresh and load-more use separate codes so one onSuccess can tell the two requests apart.
     */
    public static final int NET_GET_NOTICES_REFRESH = 52;//获取通知初始化
    public static final int NET_GET_NOTICES_LOADMORE = 53;//获取通知加载更多
    public static final int NET_ACCOUNT_INFO = 54;//获流量信息
    public static final int NET_GET_SOS = 55;//获取SOS消息
    public static final int NET_ADD_SOS = 56;//添加SOS消息
    public static final int NET_CANCEL_SOS = 57;//取消SOS告警
    public static final int NET_MATCH_PHOTO = 58;//拍照识别
    public static final int NET_READ_NOTICE = 59;//读取通知
    /**
     * The name suffixes keep going past the codes: 1015 here is 60, 1016 further down is 65.
     */
    public static final int NET_GET_BASE_DATA_1015 = 60;//船舶状态
    public static final int NET_GET_SHIP_ILLEGAL = 61;//获取非法船只
    public static final int NET_ADD_SHIP_ILLEGAL = 62;//上传非法船只
    public static final int NET_GET_SHIPS = 63;//获取船只
    public static final int NET_UPLOAD_IMG_SHIP_ILLEGAL = 64;//上传非法船只照片
    public static final int NET_GET_BASE_DATA_1016 = 65;//鱼获部位
    public static final int NET_ADD_FISH_CATCHS = 66;//添加渔获
    public static final int NET_GET_FISH_CATCHS = 67;//获取渔获
    public static final int NET_GET_DEVICE_STATUS = 68;//获取设备状态
    public static final int NET_LIST_GROUP_DEVICES = 69;//群设备列表

    public static final int NET_NOTICE_REPLY = 70;//消息回复
    public static final int NET_UPLOAD_IMG_DEVICE_INSTALL = 71;//上传图片（安装设备）
    /**
     * Highest NET_ value here is 72, so the next free number in this sequence is 73.
     */
    public static final int NET_GET_SHIP_INFO_BY_SHIP_NO = 72;//根据船号获取船只信息
}
