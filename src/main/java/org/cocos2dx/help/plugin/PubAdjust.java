/*
 * Reports verified store purchases to analytics services, using a product table keyed by short buy
 * names. of_verify first passes the purchase to appfly_track, which uploads it to AppsFlyer and
 * the DreamPub pay hook. It then asks Adjust to verify the purchase. Only a passed verification
 * calls of_track_moneypay, which sends Adjust revenue and per-product events, raises a purchase
 * counter kept in SharedPreferences, and sends a count event through of_track. Every lookup reads
 * list_events, which the constructor fills through of_init_data, so no tracking call finds
 * anything before construction finishes.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.purchase.ADJPVerificationInfo;
import com.adjust.sdk.purchase.ADJPVerificationState;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.adjust.sdk.purchase.OnADJPVerificationFinished;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PubAdjust
{
	// adjust 事件列表
    ArrayList<PubAdjustEvent> list_events = new ArrayList<PubAdjustEvent>();
    /**
     * Used by of_track_moneypay to open the pub_adjust_count preferences; appfly_track uses
     * DreamPub._activity instead.
     */
    Activity _activity;
    
	/**
	 * Builds the event table right away, so lookups made straight after construction already find
	 * every entry.
	 */
	public PubAdjust (Activity activity)
	{
		_activity = activity;	
		of_init_data();
	}
	
	// as_orderid 本地的订单号
	// as_goodid 是你们本地的商品id
	// appsflyer 和 umeng 的上传在验证之前进行，只有 adjust 的收益事件依赖验证结果
    public void of_verify (final  String as_orderid ,final  String as_goodid,String signature, String purchaseData)
	{
     	// of_verify returns at once; the revenue work happens later in the verification callback,
     	// while appfly_track below reports the sale whether or not verification passes.
     	Log.d("ori_ad_facebook", " XXXXXX of_verify(final String as_orderid = " +as_orderid + 
     			", final String as_goodid =" + as_goodid +
     			
     			"  String as_token =" + signature  +  
     			" String as_preload =" + purchaseData
     			
     			);
     	
    	 //appflyer 的上传只是上传到服务器，并无验证功能
     	 // 从商品包名称里面提取商品的id， 必须要符合以下规则 
     	 //google play  商品的格式  600195.com.cakejamdrop.casual.puzzle.1000coins.99 ,没有商品值，有商品的id
     	appfly_track(as_orderid , as_goodid); 
     	
     	// adjust 的验证
     	AdjustPurchase.verifyPurchase(as_goodid, signature, purchaseData, new OnADJPVerificationFinished()
    	{
          @Override
        public void onVerificationFinished(ADJPVerificationInfo verificationInfo) {
        	  // The message may be null, so the log prints an empty string in its place.
        	  String msg = verificationInfo.getMessage();
            Log.d("ori_ad_facebook", " XXXXXX ADJPVerificationInfo.getMessage() = " +  (msg == null ? "" : msg) +

           		 "   as_orderid = " + as_orderid + "  as_goodid = " + as_goodid);


        
            // Only the passed state leads to revenue tracking; failed, unknown and any other state
            // are only logged, so an unverified sale sends nothing to Adjust from here.
            if(verificationInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStatePassed)
            {
            	 // Sends the Adjust revenue event and raises the stored purchase count before the
            	 // game event below is sent.
            	 of_track_moneypay(as_orderid , as_goodid);
            
		 		 // Empty string when the store id is not in the mapping; it is still passed as the
		 		 // last argument.
		 		 String ls_name = of_get_buy_name_by_purchaseid(as_goodid);
		 		
		 		 // The PubAdjustNew static fields are read when the callback runs, not when
		 		 // of_verify was called, so the event carries the game state at verification time.
		 		 DreamPub.of_static_track_new_all_event( 405, //event_id,
		 				 PubAdjustNew.pub_level, //level,
		    			  0, //leftinround,
		    			  0, //int upbomb_normal ,
		    			PubAdjustNew.pub_left_coin,  //int left_coin,
		    			PubAdjustNew.pub_left_life , //int left_heart,
		    			  
		    			  0, //int buydoublehammer_count,
		    			   0, //int buylinebomb_count
		    			  0,//int buysamecolor_count ,
		    			  
		    		PubAdjustNew.pub_left_beforelineline, //int use_before_line ,
		            PubAdjustNew.pub_left_beforebombbomb,//int use_before_bomb ,
		            PubAdjustNew.pub_left_beforesame,// int use_before_color_ ,
		            PubAdjustNew.pub_left_hammer, //int use_normal_line_, 
		            PubAdjustNew.pub_left_beforebombbomb,//int use_normal_super_ , 
		            PubAdjustNew.pub_left_same,//int use_normal_color_, 
		        	 ls_name);
		 		 Log.d("ori_ad_facebook", " XXXXXX info.getVerificationState() == ADJPVerificationState.ADJPVerificationStatePassed  as_orderid = " + as_orderid + "  as_goodid = " + as_goodid);
            }
            else if(verificationInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStateFailed)
            {
            	 Log.d("ori_ad_facebook", " XXXXXX info.getVerificationState() == ADJPVerificationState.ADJPVerificationStateFailed  as_orderid = " + as_orderid + "  as_goodid = " + as_goodid);

            }
            else if(verificationInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStateUnknown) {
            	 Log.d("ori_ad_facebook", " XXXXXX info.getVerificationState() == ADJPVerificationState.ADJPVerificationStateUnknown  as_orderid = " + as_orderid + "  as_goodid = " + as_goodid);

            }else
            {
            	 Log.d("ori_ad_facebook", " XXXXXX info.getVerificationState() ==  otherelse state   as_orderid = " + as_orderid + "  as_goodid = " + as_goodid);
            }
        }
    	});
    }
    
    /**
     * Resolves the store id to a buy name and its dollar price, then sends an af_purchase event to
     * AppsFlyer and the order, name and price to DreamPub.of_umeng_pay_adjust. An unmapped id
     * gives an empty name, which matches no table entry, so the method returns before either
     * upload.
     */
    public void appfly_track (String  orderId,final String as_purchaseid)
    {
      	 // appsflyer
        	
    	 // AppsFlyer:track: af_purchase  contend_id:buy0099;revenue:0.99
    	 String ls_name = of_get_buy_name_by_purchaseid(as_purchaseid);
    	 Log.d("Avidly", " XXXXXX appfly_track  ls_name = " + ls_name);
    	 
    	 PubAdjustEvent  e1  = of_get_by_id(ls_name);
    	 if(e1 ==  null)
    	 {
    		 Log.d("Avidly", " XXXXXX appfly_track  e1 == null  ");
    		 return;
    	 }
     
    	 Log.d("Avidly", " appfly_track  " + "contend_id:" +  ls_name  +";revenue:" +  e1.money_dollar );

    	 	// 以下是向appsFlyer 上传支付的 方法
            Map<String, Object> eventValue = new HashMap<String, Object>();
       			// Example: a store id ending in 5500coins.499 maps to buy0499, so the event
       			// carries af_content_id buy0499 and af_revenue 4.99 in USD.
       			eventValue.put("af_content_id", ls_name);
       			eventValue.put("af_content_type", "category_a");
       			eventValue.put("af_revenue", e1.money_dollar);
       			eventValue.put("af_currency", "USD");
       			// The event is sent with DreamPub's activity rather than the one held by this
       			// class.
       			AppsFlyerLib.getInstance().trackEvent(DreamPub._activity,
       			        "af_purchase", eventValue);
       			
       			//a) product : 商品的id  
       			//b) price：商品的价格
       			DreamPub.of_umeng_pay_adjust(orderId,ls_name ,   e1.money_dollar);

    }
    
    // 这里和appsflyer 无关， 这里值负责向adjust的 收益 推送数据事件
    // 领取订单号和商品的id 进行一一对应， 因为adjust的收益事件数据比较严谨麻烦


    public void of_track_moneypay(final  String as_orderid ,final  String as_goodid)
    {
    	 // Two-step lookup from store id to buy name, then from buy name to table entry; an empty
    	 // name returns here before any lookup, and a name with no entry returns at the null check
    	 // below.
    	 String ls_name = of_get_buy_name_by_purchaseid(as_goodid);
    	 
    	 Log.d("ori_ad_facebook", " XXXXXX of_track_moneypay  ls_name = " + ls_name);
    	 if(ls_name.length() <1)
    	 {
    		 return;
    	 }
    	 
    	 PubAdjustEvent  e1  = of_get_by_id(ls_name);
    	 if(e1 ==  null)
    	 {
    		 Log.d("ori_ad_facebook", " XXXXXX of_track_moneypay  e1 == null  ");
    		 return;
    	 }

    	 Log.d("ori_ad_facebook", " XXXXXX of_track_moneypay  e1.name  " + e1.name);

    	 // money_pay is added by of_init_data, so this lookup finds it once the constructor has
    	 // run; only its token is used, for the revenue event.
    	 PubAdjustEvent pe1 = of_get_by_id("money_pay");
    	 
    	 // adjust :
			  	AdjustEvent event1 = new AdjustEvent(pe1.adjust_id);
		    	// Revenue comes from the table price, not from the store receipt; for example,
		    	// buy1999 sends 19.99 USD.
		    	event1.setRevenue(e1.money_dollar, "USD"); // 收益金额，货币为美元
		    	event1.setOrderId(as_orderid);
		        Adjust.trackEvent(event1);

		    	Log.d("ori_ad_facebook", " XXXXXX of_track adjust " + pe1.name +  ":" + pe1.adjust_id);

		    	// 推送 第其他一个事件adjust
		    	AdjustEvent event2 = new AdjustEvent(e1.adjust_id);
		    	// A second event, with no revenue and the product's own token, records which
		    	// product was bought.
		    	Adjust.trackEvent(event2);
			  	Log.d("ori_ad_facebook", " XXXXXX of_track adjust " + e1.name +  ":" + e1.adjust_id);
		    	
				// The count lives in private preferences named pub_adjust_count, so it survives
				// restarts and numbering continues across sessions.
				SharedPreferences sp_ = _activity.getSharedPreferences("pub_adjust_count", Activity.MODE_PRIVATE);

		    	// A missing key reads as 0, so the first passed purchase stores 1.
		    	long ll_count = sp_.getLong("paymoney_count", 0) + 1;
				SharedPreferences.Editor pref = sp_.edit();
		        //要存入的数据
		        pref.putLong("paymoney_count", ll_count);
		        // commit writes synchronously; the event name below is built from the in-memory
		        // ll_count whatever commit returns.
		        pref.commit();
		        
		        
		        // 这里计算支付的次数
		        String ls_moneypay = "money_pay_" + ll_count;
		        // Counts 1 to 14 map to money_pay_1 through money_pay_14; 15 and every later count
		        // share money_pay_15more, so a count of 20 gives money_pay_15more.
		        if(ll_count >= 15) ls_moneypay = "money_pay_15more";
		    	of_track(ls_moneypay);
		
    }
    /**
     * Sends a plain Adjust event for the table entry whose name matches case-insensitively; an
     * unknown name is dropped without a log line.
     */
    public void of_track( String as_adjust_event_name)
    {
			  	 PubAdjustEvent  e1  = of_get_by_id(as_adjust_event_name);
			  	 if(e1 ==  null) return;
				 AdjustEvent event = new AdjustEvent(e1.adjust_id);
				 Adjust.trackEvent(event);
			  	 Log.d("ori_ad_facebook", " XXXXXX of_track adjust " + e1.name + ":" + e1.adjust_id   );
    }
   
   
    /**
     * Linear scan over the 40 entries; returns null rather than throwing when nothing matches.
     */
    public PubAdjustEvent of_get_by_id(  String as_name)
	{
	  for(int i = 0; i< list_events.size(); i++  )
	  {
		  // A null argument never matches, because equalsIgnoreCase returns false for null.
		  if( list_events.get(i).name.equalsIgnoreCase(as_name) )
		  {
			  return list_events.get(i);
		  }
	  }
	  
	  return null;//  不存在
		
	}
    
    /**
     * Entry order sets the search order in of_get_by_id. Each entry pairs a buy name with an
     * Adjust token and a dollar price. The money_pay rows carry 0 because only their tokens are
     * read.
     */
    public void of_init_data()
    {
    	// 需要添加 tab \t 才有用
		list_events.add(new PubAdjustEvent( "money_pay",          "\tlng5x3\t",  0 ));
		list_events.add(new PubAdjustEvent( "money_pay_1",        "\tyvm6fb\t",  0 ));
		list_events.add(new PubAdjustEvent( "money_pay_2",        "\t5lmztv\t",  0 ));
		list_events.add(new PubAdjustEvent( "money_pay_3",        "\t4q7uak\t",  0 ));
		list_events.add(new PubAdjustEvent( "money_pay_4",        "\t7hjqx7\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_5",        "\tx71tr0\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_6",        "\t3cbjpk\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_7",        "\tni5fc9\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_8",        "\tvwf1hk\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_9",        "\tequ40g\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_10",       "\t78ftzj\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_11",       "\tsnx1v3\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_12",       "\tz91j5b\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_13",       "\tqfmupr\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_14",       "\tyy8gla\t",  0 )); 
		list_events.add(new PubAdjustEvent( "money_pay_15more",   "\t532bp9\t",  0 )); 
		
		// These prices become the reported revenue, so changing one changes what AppsFlyer, the
		// DreamPub hook and Adjust receive for that product.
		list_events.add(new PubAdjustEvent( "buy0099"	,	"\thw1ib2\t"	,	0.99	 ));
		list_events.add(new PubAdjustEvent( "buy0499"	,	"\t2bix1k\t"	,	4.99 	 ));
		list_events.add(new PubAdjustEvent( "buy0999"	,	"\tijcl2o\t"	,	9.99 	 ));
		list_events.add(new PubAdjustEvent( "buy1999"	,	"\tlyz3yl\t"	,	19.99	 ));
		list_events.add(new PubAdjustEvent( "buy4999"	,	"\txwh18p\t"	,	49.99	 ));
		list_events.add(new PubAdjustEvent( "buy9999"	,	"\ti96x5j\t"	,	99.99	 ));
		list_events.add(new PubAdjustEvent( "buynoad"	,	"\t2rbwfh\t"	,	0.99	 ));
		list_events.add(new PubAdjustEvent( "buygiftnew",	"\t1whksd\t"	,	0.99   	 ));
		list_events.add(new PubAdjustEvent( "buydiscount1",	"\txjhd3x\t"	,	4.99	 ));
		list_events.add(new PubAdjustEvent( "buydiscount2","\tqap27g\t"	,	19.99	 ));
		list_events.add(new PubAdjustEvent( "buydiscount3","\tkyyqsl\t"	,	49.99	 ));
		
		// of_get_buy_name_by_purchaseid never yields a buypackage name, so these rows are reached
		// only when a caller passes the name to of_get_by_id or of_track directly.
		list_events.add(new PubAdjustEvent( "buypackage0"	,	"\t\t"	,	1.99	 ));
		list_events.add(new PubAdjustEvent( "buypackage1"	,	"\t\t"	,	3.99	 ));
		list_events.add(new PubAdjustEvent( "buypackage2"	,	"\t\t"	,	7.99	 ));
		list_events.add(new PubAdjustEvent( "buypackage3"	,	"\t\t"	,	14.99	 ));
		list_events.add(new PubAdjustEvent( "buypackage4"	,	"\t\t"	,	24.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack1"	,	"\t\t"	,	7.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack2"	,	"\t\t"	,	16.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack3"	,	"\t\t"	,	59.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack4"	,	"\t\t"	,	1.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack5"	,	"\t\t"	,	3.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack6"	,	"\t\t"	,	24.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack7"	,	"\t\t"	,	39.99	 ));
		list_events.add(new PubAdjustEvent( "buycoinpack8"	,	"\t\t"	,	89.99	 ));
		
    }
    
    /**
     * A non-static inner class, so each instance keeps a reference to its PubAdjust; the public
     * fields are set only by the constructor here.
     */
    public class PubAdjustEvent
    {
    	public String name;
    	public String adjust_id;
    	
    	public double money_dollar ;  // 美金金额， 用于 appsflyer 和 adjust 的收益统计

    	public PubAdjustEvent( String as_name, String as_adjust_id , double aid_dollar)
    	{
    		name = as_name;
    		adjust_id = as_adjust_id;
    		money_dollar = aid_dollar;
    	}
    }
    
    /**
     * Matches the full store product id exactly, ignoring case; any other id gives an empty
     * string, and a null argument throws NullPointerException on the first comparison.
     */
    public String of_get_buy_name_by_purchaseid( String  as_purchase_id)
    {
    	String ls_buy_name = "";
    	
	       if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.1000coins.99") ) ls_buy_name = "buy0099";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.5500coins.499") ) ls_buy_name = "buy0499";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.12000coins.999") ) ls_buy_name = "buy0999";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.25000coins.1999") ) ls_buy_name = "buy1999";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.70000coins.4999") ) ls_buy_name = "buy4999";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.150000coins.9999") ) ls_buy_name = "buy9999";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.discountstore.499") ) ls_buy_name = "buydiscount1";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.superdiscount.1999") ) ls_buy_name = "buydiscount2";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.superhotsale.4999") ) ls_buy_name = "buydiscount3";
        	
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.cakebundle.799") ) ls_buy_name = "buycoinpack1";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.luxurybundle.1699") ) ls_buy_name = "buycoinpack2";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.superbundle.5999") ) ls_buy_name = "buycoinpack3";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.beginnerbundle.199") ) ls_buy_name = "buycoinpack4";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.package.399") ) ls_buy_name = "buycoinpack5";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.megabundle.2499") ) ls_buy_name = "buycoinpack6";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.giantbundle.3999") ) ls_buy_name = "buycoinpack7";
        	else if(as_purchase_id.equalsIgnoreCase("600195.com.cakejamdrop.casual.puzzle.championbundle.8999") ) ls_buy_name = "buycoinpack8";

    	
    	// The empty result is the not-found signal: of_track_moneypay checks its length, and
    	// appfly_track relies on no table entry having an empty name.
    	return ls_buy_name;
    	
    	
    }
	
}
