/*
 * Mutable holder for one Bluetooth device's identity and reported readings, set field by field
 * through setters and read back through getters with no validation or conversion. Identifiers and
 * version values are kept as strings, while the readings and switch values are plain ints, so any
 * field never set reads as null or 0.
 */
package com.company.project.model;

/**
 * 蓝牙设备基础信息
 */

public class BlueToothDeviceInfo {

    //类型
    private int deviceType;

    //指令卡号
    private String commandCardNumber;

    //版本
    private String version;

    //软件版本
    private String softwareVersion;

    //用户卡号
    private String userCardNum;

    //射频状态
    private String shePinState;


    //IMEI
    private String imei;

    //设备名称
    private String deviceName;

    //卫星数
    private int[] weixingNumArray;
    //信号强度
    private int GSM;
    //剩余电量
    private int shengYuDianLiang;
    //信道
    private int xinDao;
    //工作模式
    private int workMode;
    //工作状态
    private int workState;
    //多功能键
    private int duoGongNengJian;
    //温度
    private int wenDu;
    //湿度
    private int shiDu;
    //气压
    private int qiYa;
    //蜂鸣器
    private int fengmingQi;
    //爆闪灯
    private int baoshandeng;


    /**
     * Command string kept alongside the readings; nothing here ties it to the other fields, so it
     * must be set separately.
     */
    private String cmdStr;

    public String getCmdStr() {
        return cmdStr;
    }

    public void setCmdStr(String cmdStr) {
        this.cmdStr = cmdStr;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getUserCardNum() {
        return userCardNum;
    }

    public void setUserCardNum(String userCardNum) {
        this.userCardNum = userCardNum;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Unlike the int status fields, this state is held as text, so compare it as a string.
     */
    public String getShePinState() {
        return shePinState;
    }

    public void setShePinState(String shePinState) {
        this.shePinState = shePinState;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's data as
     * well.
     */
    public int[] getWeixingNumArray() {
        return weixingNumArray;
    }

    /**
     * Stores the caller's array reference without copying it; later edits by the caller show
     * through here, and null is accepted.
     */
    public void setWeixingNumArray(int[] weixingNumArray) {
        this.weixingNumArray = weixingNumArray;
    }

    /**
     * An unset GSM value reads as 0, which cannot be told apart from a real reading of 0.
     */
    public int getGSM() {
        return GSM;
    }

    public void setGSM(int GSM) {
        this.GSM = GSM;
    }

    public int getShengYuDianLiang() {
        return shengYuDianLiang;
    }

    public void setShengYuDianLiang(int shengYuDianLiang) {
        this.shengYuDianLiang = shengYuDianLiang;
    }

    public int getXinDao() {
        return xinDao;
    }

    public void setXinDao(int xinDao) {
        this.xinDao = xinDao;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getWorkState() {
        return workState;
    }

    public void setWorkState(int workState) {
        this.workState = workState;
    }

    public int getDuoGongNengJian() {
        return duoGongNengJian;
    }

    public void setDuoGongNengJian(int duoGongNengJian) {
        this.duoGongNengJian = duoGongNengJian;
    }

    /**
     * Temperature, humidity and pressure are whole ints, so a fractional reading has to be rounded
     * or scaled before it is set.
     */
    public int getWenDu() {
        return wenDu;
    }

    public void setWenDu(int wenDu) {
        this.wenDu = wenDu;
    }

    public int getShiDu() {
        return shiDu;
    }

    public void setShiDu(int shiDu) {
        this.shiDu = shiDu;
    }

    public int getQiYa() {
        return qiYa;
    }

    public void setQiYa(int qiYa) {
        this.qiYa = qiYa;
    }

    /**
     * The buzzer and strobe values are ints with no range check; the setters accept any value,
     * negatives included.
     */
    public int getFengmingQi() {
        return fengmingQi;
    }

    public void setFengmingQi(int fengmingQi) {
        this.fengmingQi = fengmingQi;
    }

    public int getBaoshandeng() {
        return baoshandeng;
    }

    public void setBaoshandeng(int baoshandeng) {
        this.baoshandeng = baoshandeng;
    }

    /**
     * The device type is an int and is not checked against any list of known types.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getCommandCardNumber() {
        return commandCardNumber;
    }

    /**
     * The command card number is a string, so leading zeros or letters in it are kept.
     */
    public void setCommandCardNumber(String commandCardNumber) {
        this.commandCardNumber = commandCardNumber;
    }
}
