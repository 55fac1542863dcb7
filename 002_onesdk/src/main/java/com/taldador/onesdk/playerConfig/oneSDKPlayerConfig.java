/*
 * Holds one shared store of player login data, SDK identifiers, function-name strings, pay
 * addresses and on/off flags, reached only through getInstance. Each value lives in a private
 * field paired with a setter that stores its argument as given and a getter that returns the field
 * unchanged, with no checks, conversion or saving. Strings start empty, booleans start false
 * except the auto-login flag, and the login type starts at 0. All parts of the program that call
 * getInstance share these values, so one part must call a setter before another part's getter
 * returns anything but the default.
 */
package com.taldador.onesdk.playerConfig;

public class oneSDKPlayerConfig {

    /**
     *  1.单例实现
     *      1.1 构造函数私有
     *      1.2 设置volatile
     *      1.3 使用getInstance方法获取对象
     */
    private static volatile oneSDKPlayerConfig instance = null;

    /**
     * Private so that getInstance is the only place an instance is created, which keeps every
     * caller on the same object and the same field values.
     */
    private oneSDKPlayerConfig(){

    }

    /**
     * Lazy double-checked creation: the outer null check lets calls after the first skip the lock,
     * and the volatile field makes the fully built object visible to other threads. Example:
     * threads A and B both see null and reach the lock; A enters and creates the object, then B
     * enters, finds it set and returns the same object.
     */
    public static oneSDKPlayerConfig getInstance(){
        try {
            if(null == instance){
                Thread.sleep(1000 );
                synchronized (oneSDKPlayerConfig.class){
                    // Checked again under the class lock because another thread may have created
                    // the instance while this one was waiting; without this check two objects
                    // could be made and the values set on one would be lost.
                    if(null == instance){
                        instance = new oneSDKPlayerConfig();
                    }
                }
            }
        }catch (InterruptedException e){
            // interrupted in the wait: still make the instance, and keep the interrupt
            Thread.currentThread().interrupt();
            // Uses the same locked check as the normal path, so an interrupted caller still ends
            // up sharing the single instance instead of receiving null.
            synchronized (oneSDKPlayerConfig.class){
                if(null == instance){
                    instance = new oneSDKPlayerConfig();
                }
            }
        }
        // Non-null on both paths, since each one ends with a locked creation if the field was
        // still empty.
        return instance;
    }

    /**
     *  2.玩家登录及SDK的相关参数
     */
    private String pName = "";
    /**
     * Stores the argument without checks; passing null replaces the empty-string default, and
     * getName then returns null.
     */
    public void setName(String name){
        this.pName = name;
    }
    public String getName(){
        return this.pName;
    }

    private String pUid = "";
    /**
     * Like the other setters, this overwrites the previous value with no history kept, so the last
     * call wins.
     */
    public void setUid(String uid){ this.pUid = uid;}
    public String getUid(){
        return this.pUid;
    }

    /**
     * The token is held as a plain string in memory; nothing here checks it, expires it or clears
     * it.
     */
    private String pToken = "";
    public void setToken(String token){
        this.pToken = token;
    }
    public String getToken(){
        return this.pToken;
    }

    private String account = "";
    public void setAccount(String account){
        this.account = account;
    }
    public String getAccount(){
        return this.account;
    }

    /**
     * Login time is kept as text; this class does not parse or compare it, so its format is
     * whatever the caller writes.
     */
    private String loginTime = "";
    public void setLoginTime(String loginTime){
        this.loginTime = loginTime;
    }
    public String getLoginTime(){
        return this.loginTime;
    }

    /**
     * Like loginTime, the overdue time is stored as an unparsed string, and nothing here compares
     * it with the login time.
     */
    private String overdueTime = "";
    public void setOverdueTime(String overdueTime){
        this.overdueTime = overdueTime;
    }
    public String getOverdueTime(){
        return this.overdueTime;
    }

    /**
     * Defaults to true, unlike isCanAutoLogin further down, which defaults to false; the two are
     * separate fields, and setting one never changes the other.
     */
    private boolean isAutoLogin = true;
    public void setAutoLogin(boolean isAutoLogin){
        this.isAutoLogin = isAutoLogin;
    }
    public boolean getAutoLogin(){
        return this.isAutoLogin;
    }

    /**
     * Defaults to 0, and any int is accepted; the meaning of each value is decided by callers.
     */
    private int loginType = 0;
    public void setLoginType(int loginType){
        this.loginType = loginType;
    }
    public int getLoginType(){
        return this.loginType;
    }

    /**
     * Stored as given; no trailing slash or scheme is added or removed.
     */
    private String domain = "";
    public void setDomain(String domain){
        this.domain = domain;
    }
    public String getDomain(){
        return this.domain;
    }

    private String registerTime = "";
    public void setRegisterTime(String registerTime){
        this.registerTime = registerTime;
    }
    public String getRegisterTime(){
        return this.registerTime;
    }

    /**
     * This and the following FuncName fields are plain strings that start empty; this class only
     * stores them and never calls or looks anything up by them.
     */
    private String loginFuncName = "";
    public void setLoginFuncName(String loginFuncName){
        this.loginFuncName = loginFuncName;
    }
    public String getLoginFuncName(){
        return this.loginFuncName;
    }

    private String registerFuncName = "";
    public void setRegisterFuncName(String registerFuncName){
        this.registerFuncName = registerFuncName;
    }
    public String getRegisterFuncName(){
        return this.registerFuncName;
    }

    private String guestFuncName = "";
    public void setGuestFuncName(String guestFuncName){
        this.guestFuncName = guestFuncName;
    }
    public String getGuestFuncName(){
        return this.guestFuncName;
    }

    private String facebookLoginFuncName = "";
    public void setFacebookLoginFuncName(String facebookLoginFuncName){
        this.facebookLoginFuncName = facebookLoginFuncName;
    }
    public String getFacebookLoginFuncName(){
        return this.facebookLoginFuncName;
    }

    private String googleLoginFuncName = "";
    public void setGoogleLoginFuncName(String googleLoginFuncName){
        this.googleLoginFuncName = googleLoginFuncName;
    }
    public String getGoogleLoginFuncName(){
        return this.googleLoginFuncName;
    }

    private String forgetPasswordFuncName = "";
    public void setForgetPasswordFuncName(String forgetPasswordFuncName){
        this.forgetPasswordFuncName = forgetPasswordFuncName;
    }
    public String getForgetPasswordFuncName(){
        return this.forgetPasswordFuncName;
    }

    private String modifyPasswordFuncName =  "";
    public void setModifyPasswordFuncName(String modifyPasswordFuncName){
        this.modifyPasswordFuncName = modifyPasswordFuncName;
    }
    public String getModifyPasswordFuncName(){
        return this.modifyPasswordFuncName;
    }

    private  String bindFuncName = "";
    public void setBindFuncName(String bindFuncName){
        this.bindFuncName = bindFuncName;
    }
    public String getBindFuncName(){
        return this.bindFuncName;
    }

    private String submitForgetPasswordFuncName = "";
    public void setSubmitForgetPasswordFuncName(String submitForgetPasswordFuncName){
        this.submitForgetPasswordFuncName = submitForgetPasswordFuncName;
    }
    public String getSubmitForgetPasswordFuncName(){
        return this.submitForgetPasswordFuncName;
    }

    private String submitModifyPasswordFuncName = "";
    public void setSubmitModifyPasswordFuncName(String submitModifyPasswordFuncName){
        this.submitModifyPasswordFuncName = submitModifyPasswordFuncName;
    }
    public String getSubmitModifyPasswordFuncName(){
        return this.submitModifyPasswordFuncName;
    }

    private String submitBindFuncName = "";
    public void setSubmitBindFuncName(String submitBindFuncName){
        this.submitBindFuncName = submitBindFuncName;
    }
    public String getSubmitBindFuncName(){
        return this.submitBindFuncName;
    }

    private String logoutFuncName = "";
    public void setLogoutFuncName(String logoutFuncName){
        this.logoutFuncName = logoutFuncName;
    }
    public  String getLogoutFuncName(){
        return this.logoutFuncName;
    }

    private String realNameFuncName = "";
    public void setRealNameFuncName(String realNameFuncName){
        this.realNameFuncName = realNameFuncName;
    }
    public String getRealNameFuncName(){
        return this.realNameFuncName;
    }

    /**
     * The accessor names keep a lowercase p after get and set, so callers must use exactly
     * setpOrderFuncName and getpOrderFuncName.
     */
    private String pOrderFuncName = "";
    public void setpOrderFuncName(String pOrderFuncName){
        this.pOrderFuncName = pOrderFuncName;
    }
    public String getpOrderFuncName(){
        return this.pOrderFuncName;
    }

    private String payCallbackFuncName = "";
    public void setPayCallbackFuncName(String payCallbackFuncName){
        this.payCallbackFuncName = payCallbackFuncName;
    }
    public String getPayCallbackFuncName(){
        return this.payCallbackFuncName;
    }

    private String updateUserLogsFuncName = "";
    public void setUpdateUserLogsFuncName(String updateUserLogsFuncName){
        this.updateUserLogsFuncName = updateUserLogsFuncName;
    }
    public String getUpdateUserLogsFuncName(){
        return this.updateUserLogsFuncName;
    }

    private String updateGameInfoFuncName = "";
    public void setUpdateGameInfoFuncName(String updateGameInfoFuncName){
        this.updateGameInfoFuncName = updateGameInfoFuncName;
    }
    public String getUpdateGameInfoFuncName(){
        return this.updateGameInfoFuncName;
    }

    private String md5CodeFuncName = "";
    public void setMd5CodeFuncName(String md5CodeFuncName){
        this.md5CodeFuncName = md5CodeFuncName;
    }
    public String getMd5CodeFuncName(){
        return this.md5CodeFuncName;
    }

    private String clearAccountFuncName = "";
    public void setClearAccountFuncName(String clearAccountFuncName){
        this.clearAccountFuncName = clearAccountFuncName;
    }
    public String getClearAccountFuncName(){
        return this.clearAccountFuncName;
    }

    /**
     * Both pay addresses are kept as raw strings with no format check, so an empty or malformed
     * value is returned as stored.
     */
    private String suspensionPayAddress = "";
    public void setSuspensionPayAddress(String suspensionPayAddress){
        this.suspensionPayAddress = suspensionPayAddress;
    }
    public String getSuspensionPayAddress(){
        return this.suspensionPayAddress;
    }

    private String gamePayAddress = "";
    public void setGamePayAddress(String gamePayAddress){
        this.gamePayAddress = gamePayAddress;
    }
    public String getGamePayAddress(){
        return this.gamePayAddress;
    }

    /**
     * The accessor names use an uppercase P here, unlike the pOrderFuncName pair above, so each
     * pair must be called exactly as written.
     */
    private String pH5CallbackStatusFuncName = "";
    public void setPH5CallbackStatusFuncName(String pH5CallbackStatusFuncName){
        this.pH5CallbackStatusFuncName = pH5CallbackStatusFuncName;
    }
    public String getPH5CallbackStatusFuncName(){
        return  this.pH5CallbackStatusFuncName;
    }

    private String authloginFuncName = "";
    public void setAuthloginFuncName(String authloginFuncName){
        this.authloginFuncName = authloginFuncName;
    }
    public String getAuthloginFuncName(){
        return this.authloginFuncName;
    }

    /**
     * This and the next two button flags start false, so their getters return false until a setter
     * is called with true.
     */
    private boolean idBtnIsCanShow = false;
    public void setIdBtnIsCanShow(boolean idBtnIsCanShow){
        this.idBtnIsCanShow= idBtnIsCanShow;
    }
    public boolean getIdBtnIsCanShow(){
        return this.idBtnIsCanShow;
    }

    private boolean fbBtnIsCanShow = false;
    public void setFbBtnIsCanShow(boolean fbBtnIsCanShow){
        this.fbBtnIsCanShow = fbBtnIsCanShow;
    }
    public boolean getFbBtnIsCanShow(){
        return this.fbBtnIsCanShow;
    }

    private  boolean googleBtnIsCanShow = false;
    public void setGoogleBtnIsCanShow(boolean googleBtnIsCanShow){
        this.googleBtnIsCanShow = googleBtnIsCanShow;
    }
    public boolean getGoogleBtnIsCanShow(){
        return this.googleBtnIsCanShow;
    }

    /**
     * The app id, app key, channel id and platform id that follow all start as empty strings, and
     * each getter returns that empty string until its setter runs.
     */
    private String appId = "";
    public void setAppId(String appId){
        this.appId = appId;
    }
    public String getAppId(){
        return this.appId;
    }

    /**
     * The key is held as an ordinary in-memory field and is returned unchanged to any caller of
     * getAppKey.
     */
    private String appKey = "";
    public void setAppKey(String appKey){
        this.appKey = appKey;
    }
    public String getAppKey(){
        return this.appKey;
    }

    private String channelId = "";
    public void setChannelId(String channelId){
        this.channelId = channelId;
    }
    public String getChannelId(){
        return this.channelId;
    }

    private String platformId = "";
    public void setPlatformId(String platformId){
        this.platformId = platformId;
    }
    public String getPlatformId(){
        return this.platformId;
    }

    /**
     * Starts false and is never changed inside this class; only a caller invoking the setter makes
     * the getter return true.
     */
    private boolean isGetSDKInterfaceInfo = false;
    public void setIsGetSDKInterfaceInfo(boolean isGetSDKInterfaceInfo){
        this.isGetSDKInterfaceInfo = isGetSDKInterfaceInfo;
    }
    public boolean getIsGetSDKInterfaceInfo(){
        return this.isGetSDKInterfaceInfo;
    }

    /**
     * Like the flag above, this starts false and changes only through its setter, so reading it
     * before any setter call returns false.
     */
    private boolean isInitSDK = false;
    public void setIsInitSDK(boolean isInitSDK){
        this.isInitSDK = isInitSDK;
    }
    public boolean getIsInitSDK(){
        return this.isInitSDK;
    }

    private boolean isShowPayBtn = false;
    public void  setIsShowPayBtn(boolean isShowPayBtn){
        this.isShowPayBtn = isShowPayBtn;
    }
    public boolean getIsShowPayBtn(){
        return this.isShowPayBtn;
    }

    /**
     * Defaults to false, while isAutoLogin defaults to true, so code that reads both sees
     * different answers until callers set them.
     */
    private boolean isCanAutoLogin = false;
    public  void  setIsCanAutoLogin(boolean isCanAutoLogin){
        this.isCanAutoLogin = isCanAutoLogin;
    }
    public  boolean getIsCanAutoLogin(){
        return this.isCanAutoLogin;
    }

    /**
     * Starts false like the other flags here; it is the last field in the class and is changed
     * only through its setter.
     */
    private  boolean isOpenBlockchain = false;
    public  void setIsOpenBlockchain(boolean isOpenBlockchain){
        this.isOpenBlockchain = isOpenBlockchain;
    }
    public boolean getIsOpenBlockchain(){
        return  this.isOpenBlockchain;
    }
}
