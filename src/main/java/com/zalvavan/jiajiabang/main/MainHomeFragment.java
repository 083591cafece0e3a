/*
 * Builds the home screen fragment. It inflates one layout and fills it from four POST requests: a
 * carousel, three interaction slots, and grids of tribes, activities and goods. It also routes
 * taps to other screens. onCreateView starts loaddata and loadgoods before findview and init run,
 * so the callbacks of those two requests depend on arriving after the views and adapters exist;
 * loadHuoDong starts last. Each callback rebuilds its shared list in place and then refreshes the
 * gallery, the interaction views or the matching adapter. The user id is read once from the
 * application object, sent with the front-page and tribe-refresh requests, and put into
 * interaction detail intents; an empty id sends title-bar taps to the tourist login instead.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.actz.ActzDetailActivity;
import com.zalvavan.jiajiabang.adapter.ActivityAdapter;
import com.zalvavan.jiajiabang.adapter.BangAdapter;
import com.zalvavan.jiajiabang.adapter.GoodAdapter;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangHuoDongDetailActivity;
import com.zalvavan.jiajiabang.bang.MoreBangHuoDongActivity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.entity.HomeBangHuoDongEntity;
import com.zalvavan.jiajiabang.invite.InviteyyzActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.views.MyPagerGalleryView;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.TitleBarView;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles every fixed tile and interaction
 * slot wired in init. The goods grid, the carousel and the two title-bar buttons use their own
 * listeners instead.
 */
public class MainHomeFragment extends BaseFragment implements View.OnClickListener{
    private LayoutInflater inflater;
    private NoScrollGridView activitygv;
    private NoScrollGridView banggv;
    private NoScrollGridView goodsgv;
    private MyPagerGalleryView gallery;
    private LinearLayout ovalLayout;// 轮播图指示点布局
    /**
     * Holds one map per carousel item with the keys objectId, imgUrl, moduleId, title, type and
     * url. The same list is handed to gallery.start and indexed by the carousel click listener,
     * and loaddata only clears and refills it, never reassigns it.
     */
    List<HashMap<String, String>> carouselDiagramlist=new ArrayList<HashMap<String, String>>();//轮播图(功能活动)
    /**
     * Backs BangAdapter. Both loaddata and changetribelist clear and refill it before notifying
     * the adapter.
     */
    List<HashMap<String, String>> tribelist=new ArrayList<HashMap<String, String>>();//(邦)
    /**
     * Only the first three entries are shown, in the interaction1..3 views. onClick checks the
     * list size for each slot before reading it.
     */
    List<HashMap<String, String >> interactionlist=new ArrayList<>();//互动展示
    /**
     * Backs GoodAdapter. Each loadgoods response replaces the whole list.
     */
    List<GoodsEntity> goodslist=new ArrayList<GoodsEntity>();//商品
    /**
     * Root of the inflated layout. Every lookup in findview, and the morehuodong lookup in init,
     * searches under it.
     */
    private View rootView;
    private TitleBarView mTitleBarView;
    /**
     * Copied from the application's user in onCreateView. An empty value makes both title-bar
     * buttons start the tourist login instead of their screens.
     */
    private  String userId;
    private ImageView interaction1;
    private ImageView interaction2;
    private ImageView interaction3;
    private TextView interaction1_tv;
    private TextView interaction2_tv;
    private TextView interaction3_tv;

    private LinearLayout huodongll;//活动ll
    private LinearLayout tuijianll;//推荐ll
    private LinearLayout fenxiangll;//分享ll
    private LinearLayout yaoyoull;//邀友ll
    private LinearLayout morehudongll;//更多互动ll
    private LinearLayout changetribll;//换一批(邦)
    private CustomApplication customApplication;
    /**
     * Backs ActivityAdapter. It is typed as Object because it is filled directly from the parsed
     * result list that HttpClientHandler delivers.
     */
    ArrayList<Object> huoDongList = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the app's Application to be a CustomApplication. The user field is
        // dereferenced on the next lines without a check, so a user object must already be set
        // when this fragment is created.
        customApplication = (CustomApplication) getActivity().getApplication();
        UserEntity user=customApplication.user;
        userId = user.uid;
        this.inflater = inflater;
        // Inflated with a null parent, so no layout parameters from the container are applied to
        // the root view.
        rootView = inflater.inflate(R.layout.activity_mainhome, null);
        // These requests start before findview and init. Their callbacks use gallery, the
        // interaction views and the adapters, which are only assigned once init has run.
        loaddata();
        loadgoods();
        findview();
        init();
        // Started after init, so activityAdapter already exists when its result arrives. Unlike
        // the other loaders, it shows no progress indicator.
        loadHuoDong();
        return rootView;
    }
    //初始化控件
    private void findview() {
        // All of these must be found before init, which dereferences every field assigned here
        // without null checks.
        yaoyoull=(LinearLayout) rootView.findViewById(R.id.yaoyou_ll);
        fenxiangll=(LinearLayout) rootView.findViewById(R.id.fenxiang_ll);
        huodongll=(LinearLayout) rootView.findViewById(R.id.huodong_ll);
        tuijianll=(LinearLayout) rootView.findViewById(R.id.tuijian_ll);
        ovalLayout = (LinearLayout) rootView.findViewById(R.id.ovalLayout1);
        gallery = (MyPagerGalleryView) rootView.findViewById(R.id.adgallery);
        mTitleBarView=(TitleBarView) rootView.findViewById(R.id.title_bar);
        activitygv=(NoScrollGridView) rootView.findViewById(R.id.gridView_activity);
        banggv=(NoScrollGridView) rootView.findViewById(R.id.gridView_bang);
        goodsgv=(NoScrollGridView) rootView.findViewById(R.id.gridView_goods);
        morehudongll=(LinearLayout) rootView.findViewById(R.id.morehudong);
        changetribll=(LinearLayout) rootView.findViewById(R.id.changetribll);
        interaction1=(ImageView) rootView.findViewById(R.id.interaction1);
        interaction2=(ImageView) rootView.findViewById(R.id.interaction2);
        interaction3=(ImageView) rootView.findViewById(R.id.interaction3);
        interaction1_tv=(TextView) rootView.findViewById(R.id.interaction1_tv);
        interaction2_tv=(TextView) rootView.findViewById(R.id.interaction2_tv);
        interaction3_tv=(TextView) rootView.findViewById(R.id.interaction3_tv);
    }
    //组件控件
    private void init() {
        // The four visibility flags are passed positionally to TitleBarView. Only the third is
        // hidden.
        mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
                View.VISIBLE);
        mTitleBarView.setTitleText("首页");
        mTitleBarView.setTitleTextColor(Color.parseColor("#FFFFFF"));
        mTitleBarView.setTitleBarBackground(R.color.topbar);
        // Both title-bar buttons get selector drawables here. Their click behaviour is set at the
        // end of init.
        mTitleBarView.setBtnRight(R.drawable.selector_saoyisao,0);
        mTitleBarView.setBtnLeft(R.drawable.selector_personcenter, 0);
        interaction1.setOnClickListener(this);
        interaction2.setOnClickListener(this);
        interaction3.setOnClickListener(this);
        // One decoded bitmap is shared by all three interaction slots as a placeholder. It stays
        // there until loaddata loads real icons into the slots that have entries.
        Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
        interaction1.setImageBitmap(defaultHeadBitmap);
        interaction2.setImageBitmap(defaultHeadBitmap);
        interaction3.setImageBitmap(defaultHeadBitmap);
        yaoyoull.setOnClickListener(this);//邀友
        huodongll.setOnClickListener(this);
        tuijianll.setOnClickListener(this);
        fenxiangll.setOnClickListener(this);
        morehudongll.setOnClickListener(this);
        changetribll.setOnClickListener(this);
        // The more-activities view is not stored in a field. Its id is still matched by a case in
        // onClick.
        rootView.findViewById(R.id.morehuodong).setOnClickListener(this);
        // Each adapter is built over one of the shared lists. Later responses fill those lists in
        // place and then call notifyDataSetChanged.
        activityAdapter = new ActivityAdapter(getActivity(), huoDongList);
        bangAdapter=new BangAdapter(getActivity(), tribelist);
        goodsAdapter=new GoodAdapter(getActivity(), goodslist);
        goodsgv.setAdapter(goodsAdapter);
        goodsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
                Toast.makeText(getActivity(), "000000", 1).show();
            }
        });
        banggv.setAdapter(bangAdapter);
        activitygv.setAdapter(activityAdapter);
        // Started with whatever the carousel list holds now, at 3000 ms per slide, with the
        // focused and normal dot drawables. loaddata calls start again with the same arguments
        // once the list is filled.
        gallery.start(getActivity(), carouselDiagramlist, 3000, ovalLayout, R.drawable.dot_focused, R.drawable.dot_normal);
        gallery.setMyOnItemClickListener(new MyPagerGalleryView.MyOnItemClickListener() {
            @Override
            public void onItemClick(int curIndex) {
                // Ignores taps while no carousel data has loaded. curIndex is used directly as an
                // index into the list.
                if(carouselDiagramlist.size()>0){
                    // The type string picks the destination. Types "1" and "4" open native detail
                    // screens with objectId as activityId. Types "2" and "3" open WebViewActivity
                    // on a page with objectId appended as share_id or projectId. For example, type
                    // "3" with objectId "42" gives a url ending in ?projectId=42, flag "7" and the
                    // title 推荐详情.
                    String type = carouselDiagramlist.get(curIndex).get("type");
                    String objectId = carouselDiagramlist.get(curIndex).get("objectId");
                    Intent intent = new Intent();
                    if("2".equals(type)){
                        intent.setClass(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", "http://203.0.113.10/ibsApp/page/fenxiang/fxz_wzxq.html" + "?share_id="+objectId);
                        intent.putExtra("flag", "6");
                        intent.putExtra("title", "文章详情");
                    }else if("1".equals(type)){
                        intent.setClass(getActivity(), ActzDetailActivity.class);
                        intent.putExtra("activityId",objectId);
                    }else if("3".equals(type)){
                        intent.setClass(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", "http://203.0.113.10/ibsApp/page/tjz/tjzinfo.html" + "?projectId="+objectId);
                        intent.putExtra("flag", "7");
                        intent.putExtra("title", "推荐详情");
                    }else if("4".equals(type)){
                        intent.setClass(getActivity(), BangHuoDongDetailActivity.class);
                        intent.putExtra("activityId",objectId);
                    }
                    // Any other type, including an empty one, leaves the intent without a
                    // component, so nothing is started.
                    if (intent.getComponent() != null) {
                        getActivity().startActivity(intent);
                    }
                }

            }
        });
        mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tourist is sent to the login flow and the scanner is not opened.
                if (TextUtils.isEmpty(userId)) {
                    ExitAppUtil.touristLogin(getActivity());
                    return;
                }
                // The scanner opens only for a signed-in user, that is, one with a non-empty
                // userId.
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                getActivity().startActivity(intent);
            }
        });
        mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works like the right button: only a non-empty userId reaches
                // PersonManagerActivity.
                if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(getActivity(), PersonManagerActivity.class);
                    startActivity(intent);
                }else{
                    ExitAppUtil.touristLogin(getActivity());
                }
            }
        });
    }
    /**
     * Created in init and refreshed by the network callbacks after their lists change.
     */
    private ActivityAdapter activityAdapter;
    private BangAdapter bangAdapter;
    private GoodAdapter goodsAdapter;
    //首页加载轮播图，邦、互动
    private void loaddata(){
        // onSuccess, onFailure and onFinish each call closeProgress, so the indicator is closed
        // whichever way the request ends.
        showProgress();
        // Sends userId as the only parameter. The response carries three sections that fill the
        // carousel, the interaction slots and the tribe grid.
        HttpClientManager.postRequest(getActivity(), "getFrontPageInfoV2",
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(String content) {
                        closeProgress();
                        try {
                            // Expects an object whose data array holds elements that may each
                            // carry carouselDiagramList, interaction or tribe. A section missing
                            // from every element keeps its previous contents. If a later element
                            // repeats a section, it replaces the earlier one.
                            JSONObject jsonObject=new JSONObject(content);
                            JSONArray jsonArray=jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                JSONArray jsonArr;
                                if(data.optJSONArray("carouselDiagramList")!=null){
                                    jsonArr=data.optJSONArray("carouselDiagramList");
                                    if (jsonArr != null) {
                                        carouselDiagramlist.clear();
                                        for (int j = 0; j < jsonArr.length(); j++) {
                                            HashMap<String, String> carouselDiagrammap=new HashMap<String, String>();
                                            JSONObject jsonobj=jsonArr.getJSONObject(j);
                                            // optString returns an empty string for a missing key,
                                            // so every carousel map has all six keys, even when
                                            // the server omits some.
                                            String objectId=jsonobj.optString("objectId");
                                            String imgUrl = jsonobj.optString("imgUrl");
                                            String moduleId = jsonobj.optString("moduleId");
                                            String title = jsonobj.optString("title");
                                            String type = jsonobj.optString("type");
                                            String url = jsonobj.optString("url");
                                            carouselDiagrammap.put("objectId", objectId);
                                            carouselDiagrammap.put("imgUrl", imgUrl);
                                            carouselDiagrammap.put("moduleId", moduleId);
                                            carouselDiagrammap.put("title", title);
                                            carouselDiagrammap.put("type", type);
                                            carouselDiagrammap.put("url", url);
                                            carouselDiagramlist.add(carouselDiagrammap);
                                        }
                                        // Restarts the gallery on the refilled list with the same
                                        // interval and dot drawables that init uses.
                                        gallery.start(getActivity(), carouselDiagramlist, 3000, ovalLayout, R.drawable.dot_focused, R.drawable.dot_normal);
                                    }
                                }
                                if(data.optJSONArray("interaction")!=null){
                                    jsonArr=data.optJSONArray("interaction");
                                    if(jsonArr!=null){
                                        // Cleared only when the response contains an interaction
                                        // array. Stale entries therefore survive a response
                                        // without one.
                                        interactionlist.clear();
                                        for (int j = 0; j < jsonArr.length(); j++) {
                                            HashMap<String, String> interactionmap=new HashMap<String, String>();
                                            JSONObject jsonobj=jsonArr.getJSONObject(j);
                                            String topic=jsonobj.optString("topic");
                                            String publishId = jsonobj.optString("publishId");
                                            String iconUrl = jsonobj.optString("iconUrl");
                                            String tagsName = jsonobj.optString("tagsName");
                                            String tribeId = jsonobj.optString("tribeId");
                                            String shopName = jsonobj.optString("shopName");
                                            interactionmap.put("topic", topic);
                                            interactionmap.put("publishId", publishId);
                                            interactionmap.put("iconUrl", iconUrl);
                                            interactionmap.put("tagsName", tagsName);
                                            interactionmap.put("tribeId", tribeId);
                                            interactionmap.put("shopName", shopName);
                                            interactionlist.add(interactionmap);
                                        }
                                    }
                                    // Slots are filled in order from the first three entries. For
                                    // example, with two entries the third slot keeps its
                                    // placeholder bitmap and its previous text. Each icon path is
                                    // appended to a fixed image host prefix.
                                    if(interactionlist.size()>0){
                                        ImageLoader.getInstance().displayImage("http://image.example/" + interactionlist.get(0).get("iconUrl"), interaction1);
                                        interaction1_tv.setText(interactionlist.get(0).get("topic"));
                                    }
                                    if(interactionlist.size()>1){
                                        ImageLoader.getInstance().displayImage("http://image.example/" + interactionlist.get(1).get("iconUrl"), interaction2);
                                        interaction2_tv.setText(interactionlist.get(1).get("topic"));
                                    }
                                    if(interactionlist.size()>2){
                                        ImageLoader.getInstance().displayImage("http://image.example/" + interactionlist.get(2).get("iconUrl"), interaction3);
                                        interaction3_tv.setText(interactionlist.get(2).get("topic"));
                                    }
                                }
                                if(data.optJSONArray("tribe")!=null){
                                    jsonArr=data.optJSONArray("tribe");
                                    if (jsonArr != null) {
                                        // Rebuilt with the same six keys that changetribelist
                                        // writes, so BangAdapter sees one shape from both sources.
                                        tribelist.clear();
                                        for (int j = 0; j < jsonArr.length(); j++) {
                                            HashMap<String, String> tribemap=new HashMap<String, String>();
                                            JSONObject jsonobj=jsonArr.getJSONObject(j);
                                            String shopName = jsonobj.optString("shopName");
                                            String shopId = jsonobj.optString("shopId");
                                            String shopImages = jsonobj.optString("shopImages");
                                            String attentionNum = jsonobj.optString("attentionNum");
                                            String contentNum = jsonobj.optString("contentNum");
                                            String isattention=jsonobj.optString("isattention");
                                            tribemap.put("shopName", shopName);
                                            tribemap.put("shopId", shopId);
                                            tribemap.put("shopImages", shopImages);
                                            tribemap.put("attentionNum", attentionNum);
                                            tribemap.put("contentNum", contentNum);
                                            tribemap.put("isattention", isattention);
                                            tribelist.add(tribemap);
                                        }
                                        // Called only after the whole tribe array has been parsed.
                                        bangAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A malformed response stops parsing where it fails. The list being
                            // built at that point may be left partly filled without its view
                            // refreshed, and sections not yet reached keep their old contents.
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        closeProgress();
                    }

                    @Override
                    public void onFinish() {
                        closeProgress();
                    }
                },"userId",userId);
    }
    //换一批邦
    private void changetribelist(){
        // Triggered by the changetribll tile. It fetches another set of tribes for the same userId
        // and replaces tribelist with them, leaving the carousel and interactions alone.
        showProgress();
        HttpClientManager.postRequest(getActivity(), "changeOtherTribeFrontPageV2",
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(String content) {
                        closeProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // Here data is the tribe array itself, not a list of sections as in
                            // loaddata. getJSONArray throws if data is missing, and the catch
                            // below absorbs that without touching tribelist.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray != null) {
                                // Cleared before the loop, so a response with an empty array
                                // empties the tribe grid.
                                tribelist.clear();
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    HashMap<String, String> tribemap = new HashMap<String, String>();
                                    JSONObject jsonobj = jsonArray.getJSONObject(j);
                                    String shopName = jsonobj.optString("shopName");
                                    String shopId = jsonobj.optString("shopId");
                                    String shopImages = jsonobj.optString("shopImages");
                                    String attentionNum = jsonobj.optString("attentionNum");
                                    String contentNum = jsonobj.optString("contentNum");
                                    String isattention = jsonobj.optString("isattention");
                                    tribemap.put("shopName", shopName);
                                    tribemap.put("shopId", shopId);
                                    tribemap.put("shopImages", shopImages);
                                    tribemap.put("attentionNum", attentionNum);
                                    tribemap.put("contentNum", contentNum);
                                    tribemap.put("isattention", isattention);
                                    tribelist.add(tribemap);
                                }
                                bangAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        closeProgress();
                    }

                    @Override
                    public void onFinish() {
                        closeProgress();
                    }
                },"userId",userId);
    }
    //加载商品
    private void loadgoods(){
        // Sends no parameters, unlike the other front-page requests. The goods list is therefore
        // the same regardless of userId.
        showProgress();
        HttpClientManager.postRequest(getActivity(), "getMoreGoodsFrontPageV2",
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(String content) {
                        closeProgress();
                        try {
                            JSONObject jsonObject=new JSONObject(content);
                            JSONArray jsonArray=jsonObject.getJSONArray("data");
                            // Cleared before parsing, so an empty data array empties the goods
                            // grid. A parse error partway through leaves the list partly filled
                            // and skips notifyDataSetChanged.
                            goodslist.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject dataobj = jsonArray.getJSONObject(i);
                                // Builds one GoodsEntity per element. Missing fields become empty
                                // strings through optString.
                                GoodsEntity goodsentity=new GoodsEntity();
                                String goodsId=dataobj.optString("goodsId");
                                String originalPrice=dataobj.optString("originalPrice");
                                String imageUrl=dataobj.optString("imageUrl");
                                String goodsPrice=dataobj.optString("goodsPrice");
                                String goodsTitle=dataobj.optString("goodsTitle");
                                String goodsName=dataobj.optString("goodsName");
                                String shopname = dataobj.optString("shopName");
                                String shopId = dataobj.optString("shopId");
                                goodsentity.setGoodsId(goodsId);
                                goodsentity.setOriginalPrice(originalPrice);
                                goodsentity.setImageUrl(imageUrl);
                                goodsentity.setShopId(shopId);
                                goodsentity.setShopName(shopname);
                                goodsentity.setGoodsPrice(goodsPrice);
                                goodsentity.setGoodsTitle(goodsTitle);
                                goodsentity.setGoodsName(goodsName);
                                goodslist.add(goodsentity);
                            }
                            goodsAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        closeProgress();
                    }

                    @Override
                    public void onFinish() {
                        closeProgress();
                    }
                });
    }
    private void loadHuoDong() {
        // Passes a HomeBangHuoDongEntity to HttpClientHandler, so handleMessage receives a result
        // that is already parsed rather than raw text.
        HttpClientManager.postRequest(getActivity(), "getHomePageActivity",
                new HttpClientHandler(new HomeBangHuoDongEntity()) {
                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity result) {
                        // Only result code 200 with non-null data replaces huoDongList. Any other
                        // code, or null data, leaves the current list and grid as they are.
                        switch (result.getResultCode()) {
                            case 200:
                                List<Object> mHdList = result.getData();
                                if (null != mHdList) {
                                    huoDongList.clear();
                                    // Copies the parsed items into the existing list rather than
                                    // swapping the list, so the adapter keeps reading the same
                                    // object.
                                    huoDongList.addAll(mHdList);
                                    activityAdapter.notifyDataSetChanged();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }, new String[]{""});
    }
    @Override
    public void onStop() {
        // The carousel timer runs only between onResume and onStop, so the slides do not advance
        // while the fragment is stopped.
        gallery.stopTimer();
        super.onStop();
    }
    @Override
    public void onResume() {
        gallery.startTimer();
        super.onResume();
    }
    @Override
    public void onClick(View v) {//监听
        // Dispatches on view id. Each case matches a view registered with this listener in init.
        int tag = v.getId();

        switch (tag) {
            // The four shortcut tiles and the two "more" views each open a screen. They pass no
            // extras and do not check userId.
            case R.id.yaoyou_ll:
                Intent inviteIntent = new Intent(getActivity(), InviteyyzActivity.class);
                getActivity().startActivity(inviteIntent);
                break;
            case R.id.huodong_ll:
                Intent actzIntent = new Intent(getActivity(), ActZActivity.class);
                getActivity().startActivity(actzIntent);
                break;
            case R.id.tuijian_ll:
                Intent tuijianIntent = new Intent(getActivity(), TuiJZActivity.class);
                getActivity().startActivity(tuijianIntent);
                break;
            case R.id.fenxiang_ll:
                Intent fenxiangIntent = new Intent(getActivity(), FenXZActivity.class);
                getActivity().startActivity(fenxiangIntent);
                break;
            case R.id.morehuodong:
                Intent moreActicity = new Intent(getActivity(), MoreBangHuoDongActivity.class);
                getActivity().startActivity(moreActicity);
                break;
            case R.id.changetribll:
                // Refreshes the tribe grid in place instead of opening a screen.
                changetribelist();
                break;
            case R.id.morehudong:
                Intent moreHudongIntent = new Intent(getActivity(), MoreHuDongActivity.class);
                getActivity().startActivity(moreHudongIntent);
                break;
            case R.id.interaction1:
                // Opens BangHuDongDetailActivity for the first entry. publishId is passed as both
                // hudongId and tarGetUid, and the extras also carry the topic as titleContent,
                // tribeId, shopName, isHome true and typeId "1".
                if(interactionlist.size()>0){
                    Intent interaction1Intent = new Intent(getActivity(), BangHuDongDetailActivity.class);
                    interaction1Intent.putExtra("hudongId", interactionlist.get(0).get("publishId"));
                    interaction1Intent.putExtra("userId",userId);
                    interaction1Intent.putExtra("tarGetUid",interactionlist.get(0).get("publishId"));
                    interaction1Intent.putExtra("titleContent",interactionlist.get(0).get("topic"));
                    interaction1Intent.putExtra("tribeId",interactionlist.get(0).get("tribeId"));
                    interaction1Intent.putExtra("shopName", interactionlist.get(0).get("shopName"));
                    interaction1Intent.putExtra("isHome",true);
                    interaction1Intent.putExtra("typeId","1");
                    startActivity(interaction1Intent);
                }
                break;
            case R.id.interaction2:
                // Uses the same extras as the first slot, taken from the second entry. The size
                // check means a tap before any interaction data has loaded does nothing.
                if (interactionlist.size() > 1) {
                    Intent interaction2Intent = new Intent(getActivity(), BangHuDongDetailActivity.class);
                    interaction2Intent.putExtra("hudongId",interactionlist.get(1).get("publishId"));
                    interaction2Intent.putExtra("userId", userId);
                    interaction2Intent.putExtra("tarGetUid", interactionlist.get(1).get("publishId"));
                    interaction2Intent.putExtra("tribeId",interactionlist.get(1).get("tribeId"));
                    interaction2Intent.putExtra("titleContent", interactionlist.get(1).get("topic"));
                    interaction2Intent.putExtra("shopName", interactionlist.get(1).get("shopName"));
                    interaction2Intent.putExtra("isHome", true);
                    interaction2Intent.putExtra("typeId", "1");
                    startActivity(interaction2Intent);
                }
                break;
            case R.id.interaction3:
                // Uses the third entry and the same extras. With fewer than three entries, the tap
                // is ignored.
                if(interactionlist.size()>2){
                    Intent intent = new Intent(getActivity(), BangHuDongDetailActivity.class);
                    intent.putExtra("hudongId",interactionlist.get(2).get("publishId"));
                    intent.putExtra("userId",userId);
                    intent.putExtra("tarGetUid",interactionlist.get(2).get("publishId"));
                    intent.putExtra("tribeId",interactionlist.get(2).get("tribeId"));
                    intent.putExtra("titleContent",interactionlist.get(2).get("topic"));
                    intent.putExtra("shopName", interactionlist.get(2).get("shopName"));
                    intent.putExtra("isHome", true);
                    intent.putExtra("typeId", "1");
                    startActivity(intent);
                }
                break;

            // Views not listed above are never registered with this listener, so nothing else
            // reaches here.
            default:
                break;
        }
    }
}
