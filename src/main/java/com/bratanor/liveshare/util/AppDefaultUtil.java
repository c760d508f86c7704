/*
 * Keeps the signed-in user's profile, account bindings, login state and server addresses in two
 * places: public fields on the shared VideoApplication and a preference store opened through
 * PreferenceUtil. The save methods that mirror a field set the application field first, then write
 * the key and commit when the store exists. getLoginAllData and getUrl read the store back into
 * those fields. saveDefaultUser and logout switch between logged-in and logged-out state, persist
 * everything through saveAllPreference and broadcast com.stv.desktop.refresh.all. The store exists
 * only when the share_perference_key string array has at least one entry, whose first value names
 * the preference file.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.User;

/**
 *SharePerference的简单类
 */
public class AppDefaultUtil {
	private VideoApplication application;
	private String preference;
	private PreferenceUtil preferenceUtil;
	private Context mContext;
	private static AppDefaultUtil instance;
	private AppDefaultUtil(VideoApplication application,Context mContext){
		this.application = application;
		this.mContext = mContext;
		// Only keys[0] is used as the preference name. An empty array leaves preferenceUtil null,
		// and the null checks below then skip persistence.
		String[] keys = mContext.getResources().getStringArray(R.array.share_perference_key);
		if(keys != null && keys.length>0){
			preference = keys[0];
			preferenceUtil = PreferenceUtil.getInstance(mContext, preference);
		}
		
		
	}
	/**
	 * Created once, on first use. The arguments of the first call are kept, and later calls return
	 * that instance whatever they pass.
	 */
	public static AppDefaultUtil getInstance(VideoApplication application,Context mContext){
		if(instance == null){
			instance = new AppDefaultUtil(application,mContext);
		}
		return instance;
	}
	
	//保存头像路径
	public void saveFigureUrl(String figureUrl){
		// Null becomes an empty string, so neither the field nor the stored value is null;
		// saveBackgroundUrl does the same.
		if(figureUrl == null){
			figureUrl = "";
		}
			
		application.figureUrl = figureUrl;
		if(preferenceUtil != null){
			preferenceUtil.saveString("figureUrl", figureUrl);
			preferenceUtil.commit();
		}
		
	}
	
	//保存背景图片路径
	public void saveBackgroundUrl(String backgroundUrl){
		if(backgroundUrl == null){
			backgroundUrl = "";
		}
		application.backgroundUrl = backgroundUrl;
		if(preferenceUtil != null){
			preferenceUtil.saveString("backgroundUrl", backgroundUrl);
			preferenceUtil.commit();
		}
		
	}
	
	//保存个人昵称
	public void saveNickName(String nickName){
		// Unlike the URL setters, a null nickname is ignored entirely: neither the field nor the
		// stored value changes. saveUserSummary behaves the same way and stores under the key
		// userProfile.
		if(nickName != null){
			application.nickName = nickName;
			if(preferenceUtil != null){
				preferenceUtil.saveString("nickName", nickName);
				preferenceUtil.commit();
			}
		}
		
	}
	
	//保存个人签名信息
	public void saveUserSummary(String userSummary){
		if(userSummary != null){
			application.userProfile = userSummary;
			if(preferenceUtil != null){
				preferenceUtil.saveString("userProfile", userSummary);
				preferenceUtil.commit();
			}
		}
	}

	/**
	 * 保存默认的登录用户，用于应用启动时候自动登录
	 * @param defaultUser
	 */
	public void saveDefaultUser(User defaultUser,String loginName,int loginType){
		if(defaultUser != null){
			// The token and loginState = 1 are set before the tasks below start.
			// MyAttentionOwlIDSTask, for one, returns without a request unless the token is
			// non-blank and loginState is 1.
			application.token = defaultUser.getToken();
			application.loginName = loginName;
			application.owlId = defaultUser.getOwlId();
			application.nickName = defaultUser.getName();
			application.userProfile = defaultUser.getUserProfile();
			application.figureUrl = defaultUser.getFigureUrl();
			application.backgroundUrl = defaultUser.getBackgroundUrl();
		
			updateBindAll(defaultUser.getAccountStatus());
			application.loginState = 1;
			application.loginType = loginType;
  		    saveAllPreference();
  		    new MySubscribeIDSTask(application).execute();
  		    new MyAttentionOwlIDSTask(application).execute();
  		    new MyBookingAlarmTask(mContext,application).firstVisitAllSet();
  		    new MySettingTask(application).execute();
  		    Intent intent = new Intent("com.stv.desktop.refresh.all");
			mContext.sendBroadcast(intent);
		}
		
		
	}
	
	/**
	 * Reads up to four comma-separated flags in the order weibo, weixin, qq, phone; "1" means
	 * bound and anything else means unbound. For example "1,0,1,0" sets weibo and qq true and
	 * weixin and phone false, while "1,0" updates only the first two. A string with no comma
	 * leaves all four flags as they were, so a lone "1" does not change weiboBind.
	 */
	private void updateBindAll(String accountStatus){
		if(accountStatus.indexOf(",")!=-1){
			String[] bindAll = accountStatus.split(",");
			for(int i=0;i<bindAll.length;i++){
				String bindStr = bindAll[i];
				if(i==0){
					if("1".equals(bindStr)){
						application.weiboBind = true;
					}else{
						application.weiboBind = false;
					}
				}else if(i==1){
					if("1".equals(bindStr)){
						application.weixinBind = true;
					}else{
						application.weixinBind = false;
					}
				}else if(i==2){
					if("1".equals(bindStr)){
						application.qqBind = true;
					}else{
						application.qqBind = false;
					}
				}else if(i==3){
					if("1".equals(bindStr)){
						application.phoneBind = true;
					}else{
						application.phoneBind = false;
					}
				}
			}
		}
	}
	/**
	 * Writes every login field, including the four binding flags, loginState and loginType, then
	 * commits once. Both saveDefaultUser and logout rely on this to make the store match the
	 * application fields.
	 */
	private void saveAllPreference(){
		if(preferenceUtil != null){
			preferenceUtil.saveString("token", application.token);
			preferenceUtil.saveString("loginName", application.loginName);
			preferenceUtil.saveString("owlId", application.owlId);
			preferenceUtil.saveString("nickName", application.nickName);
			preferenceUtil.saveString("userProfile", application.userProfile);
			preferenceUtil.saveString("figureUrl", application.figureUrl);
			preferenceUtil.saveString("backgroundUrl", application.backgroundUrl);
			preferenceUtil.saveBoolean("weiboBind", application.weiboBind);
			preferenceUtil.saveBoolean("weixinBind", application.weixinBind);
			preferenceUtil.saveBoolean("qqBind", application.qqBind);
			preferenceUtil.saveBoolean("phoneBind", application.phoneBind);
  		    preferenceUtil.saveInt("loginState", application.loginState);//0表示未登录，1表示登录
  		    preferenceUtil.saveInt("loginType", application.loginType);
  		    preferenceUtil.commit();
		}
	}
	
	public void logout(String token){
		// A blank token keeps the previous one, so the token survives logout unless a new one is
		// supplied.
		if(StringUtil.isNotBlank(token)){
			application.token = token;
		}
		application.owlId = "";
		application.nickName = "";
		application.userProfile = "";
		application.figureUrl = "";
		application.backgroundUrl = "";
		application.weiboBind = false;
		application.weixinBind = false;
		application.qqBind = false;
		application.phoneBind = false;
		application.loginState =0;//0表示未登录，1表示登录
		// loginType returns to 1, the same default that getLoginAllData uses when nothing is
		// stored.
		application.loginType = 1;
		// The last user's follows and subscriptions go with them.
		if (VideoApplication.myAttentionOwlIds != null) VideoApplication.myAttentionOwlIds.clear();
		if (VideoApplication.mySubscribeIds != null) VideoApplication.mySubscribeIds.clear();
		saveAllPreference();
  	    Intent intent = new Intent("com.stv.desktop.refresh.all");
		mContext.sendBroadcast(intent);
	}
	public void saveToken(String token){
		Log.e("yll", "VideoApplication.ISDECODE=false");
		application.token = token;
		if(preferenceUtil != null){
  		  preferenceUtil.saveString("token", application.token);
		  preferenceUtil.commit();
		}
	}
	
	/**
	 * Reads from the store rather than the application field. Returns an empty string when there
	 * is no store or no saved value; getToken works the same way.
	 */
	public String getLoginName(){
		if(preferenceUtil != null)
			return preferenceUtil.getString("loginName", "");
		return "";
	}
	
	public String getToken(){
		if(preferenceUtil != null)
			return preferenceUtil.getString("token", "");
		return "";
	}

	public void savePhoneBind(boolean bindState){
		application.phoneBind = bindState;
		if(preferenceUtil != null){
			preferenceUtil.saveBoolean("phoneBind", bindState);
			preferenceUtil.commit();
		}
	}
	
	 public void saveWeiboBind(boolean bindState){
		 application.weiboBind = bindState;
		 if(preferenceUtil != null){
				preferenceUtil.saveBoolean("weiboBind", bindState);
				preferenceUtil.commit();
			}
	 }
		
	 public void saveWeixinBind(boolean bindState){
		 application.weixinBind = bindState;
		 if(preferenceUtil != null){
				preferenceUtil.saveBoolean("weixinBind", bindState);
				preferenceUtil.commit();
			}
	 }
	 
	 public void saveQQBind(boolean bindState){
		 application.qqBind = bindState;
		 if(preferenceUtil != null){
				preferenceUtil.saveBoolean("qqBind", bindState);
				preferenceUtil.commit();
			}
	 }
	 
	 /**
	  * Each of these three methods stores a time and a boolean under its own pair of keys. They
	  * touch only the store, not the application fields, and do nothing when there is no store.
	  */
	 public void saveAtteTime(long atteTime,boolean isAtteningPhone){
		 if(preferenceUtil != null){
			 preferenceUtil.saveLong("certificationTime", atteTime);
			 preferenceUtil.saveBoolean("certificationClose", isAtteningPhone);
			 preferenceUtil.commit();
		 }
	 }
	 public void saveForgetPasswordTime(long atteTime,boolean isAtteningPhone){
		 if(preferenceUtil != null){
			 preferenceUtil.saveLong("findPasswordTime", atteTime);
			 preferenceUtil.saveBoolean("findPasswordClose", isAtteningPhone);
			 preferenceUtil.commit();
		 }
	 }
	 public void saveBindingPhoneTime(long atteTime,boolean isAtteningPhone){
		 if(preferenceUtil != null){
			 preferenceUtil.saveLong("bindPhoneTime", atteTime);
			 preferenceUtil.saveBoolean("bindPhoneClose", isAtteningPhone);
			 preferenceUtil.commit();
		 }
	 }
	 /**
	  * Uses preferenceUtil directly, so the store must exist. Missing keys fall back to a
	  * logged-out state: empty strings, false bindings, loginState 0, loginType 1 and location
	  * true. Starts the subscription, follow and setting loads, but not MyBookingAlarmTask as
	  * saveDefaultUser does.
	  */
	 public void getLoginAllData(){
		   application.token = preferenceUtil.getString("token", "");
		   application.loginName = preferenceUtil.getString("loginName", "");
		   application.owlId = preferenceUtil.getString("owlId", "");
		   application.nickName = preferenceUtil.getString("nickName", "");
		   application.userProfile = preferenceUtil.getString("userProfile", "");
		   application.figureUrl = preferenceUtil.getString("figureUrl", "");
		   application.backgroundUrl = preferenceUtil.getString("backgroundUrl", "");
		   application.weiboBind = preferenceUtil.getBoolean("weiboBind", false);
		   application.weixinBind = preferenceUtil.getBoolean("weixinBind", false);
		   application.qqBind = preferenceUtil.getBoolean("qqBind", false);
		   application.phoneBind = preferenceUtil.getBoolean("phoneBind", false);
		   application.loginState = preferenceUtil.getInt("loginState", 0);
		   application.loginType = preferenceUtil.getInt("loginType", 1);
		   application.isLocation = preferenceUtil.getBoolean("location", true);
		   new MySubscribeIDSTask(application).execute();
		  new MyAttentionOwlIDSTask(application).execute();
		  new MySettingTask(application).execute();
		  
	 }

	public void saveLocation(boolean isLocation){
		application.isLocation = isLocation;
		if(preferenceUtil != null){
			preferenceUtil.saveBoolean("location", isLocation);
			preferenceUtil.commit();
		}
	}

	//更新并保存服务地址
	public void saveUrl(String restUrl,String picUrl,String socketUrl,boolean isAppStartState){
		// restUrl and picUrl are static on VideoApplication, while socketUrl belongs to the
		// instance. The appStartState flag is kept only in the store.
		VideoApplication.restUrl = restUrl;
		VideoApplication.picUrl = picUrl;
		application.socketUrl = socketUrl;
		if(preferenceUtil != null){
			 preferenceUtil.saveString("restUrl", restUrl);
			 preferenceUtil.saveString("picUrl", picUrl);
			 preferenceUtil.saveString("socketUrl", socketUrl);
			 preferenceUtil.saveBoolean("appStartState", isAppStartState);
			 preferenceUtil.commit();
		 }
	}

	/**
	 * Restores the three addresses written by saveUrl, with empty strings when absent; like
	 * getLoginAllData, it needs the store to exist.
	 */
	public void getUrl(){
		VideoApplication.restUrl = preferenceUtil.getString("restUrl", "");
		VideoApplication.picUrl = preferenceUtil.getString("picUrl", "");
		application.socketUrl = preferenceUtil.getString("socketUrl", "");
	}
	/**
	 * Returns false both when there is no store and when the flag was never saved.
	 */
	public boolean getAppStartState(){
		if(preferenceUtil != null){
			return  preferenceUtil.getBoolean("appStartState", false);
		}
		return false;
	}

	public void saveAppStartState(boolean isAppStartState){
		if(preferenceUtil != null){
			preferenceUtil.saveBoolean("appStartState", isAppStartState);
			preferenceUtil.commit();
		}
	}
}
