package com.zalvavan.jiajiabang.messages;

import com.zalvavan.jiajiabang.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 聊天用的常量: 表情和问候语。两个表都按放入的顺序排列, 选择面板按这个顺序分页显示。
 */
public interface IConstants {

    /**
     * 表情代码 "[/名字]" 对应的图片。
     */
    Map<String, Integer> EMOJIS = new LinkedHashMap<String, Integer>() {
        {
            put("[/baoquan]", R.drawable.emoji_baoquan);
            put("[/beiying]", R.drawable.emoji_beiying);
            put("[/bianbian]", R.drawable.emoji_bianbian);
            put("[/biezui]", R.drawable.emoji_biezui);
            put("[/bishi]", R.drawable.emoji_bishi);
            put("[/bishou]", R.drawable.emoji_bishou);
            put("[/bizui]", R.drawable.emoji_bizui);
            put("[/buxing]", R.drawable.emoji_buxing);
            put("[/cai]", R.drawable.emoji_cai);
            put("[/caidao]", R.drawable.emoji_caidao);
            put("[/chijing]", R.drawable.emoji_chijing);
            put("[/chongzi]", R.drawable.emoji_chongzi);
            put("[/ciya]", R.drawable.emoji_ciya);
            put("[/dajing]", R.drawable.emoji_dajing);
            put("[/daku]", R.drawable.emoji_daku);
            put("[/dangao]", R.drawable.emoji_dangao);
            put("[/dengyan]", R.drawable.emoji_dengyan);
            put("[/diaoxie]", R.drawable.emoji_diaoxie);
            put("[/e]", R.drawable.emoji_e);
            put("[/fadou]", R.drawable.emoji_fadou);
            put("[/fahuo]", R.drawable.emoji_fahuo);
            put("[/fanu]", R.drawable.emoji_fanu);
            put("[/fendou]", R.drawable.emoji_fendou);
            put("[/ganga]", R.drawable.emoji_ganga);
            put("[/gangkui]", R.drawable.emoji_gangkui);
            put("[/goushou]", R.drawable.emoji_goushou);
            put("[/guzhang]", R.drawable.emoji_guzhang);
            put("[/haha]", R.drawable.emoji_haha);
            put("[/haixiu]", R.drawable.emoji_haixiu);
            put("[/han]", R.drawable.emoji_han);
            put("[/haqian]", R.drawable.emoji_haqian);
            put("[/heilian]", R.drawable.emoji_heilian);
            put("[/hongxin]", R.drawable.emoji_hongxin);
            put("[/huaixiao]", R.drawable.emoji_huaixiao);
            put("[/jiong]", R.drawable.emoji_jiong);
            put("[/jushou]", R.drawable.emoji_jushou);
            put("[/kafei]", R.drawable.emoji_kafei);
            put("[/kelian]", R.drawable.emoji_kelian);
            put("[/koubi]", R.drawable.emoji_koubi);
            put("[/ku]", R.drawable.emoji_ku);
            put("[/kulou]", R.drawable.emoji_kulou);
            put("[/kun]", R.drawable.emoji_kun);
            put("[/lanqiu]", R.drawable.emoji_lanqiu);
            put("[/lianhong]", R.drawable.emoji_lianhong);
            put("[/liulei]", R.drawable.emoji_liulei);
            put("[/liwu]", R.drawable.emoji_liwu);
            put("[/meigui]", R.drawable.emoji_meigui);
            put("[/mifan]", R.drawable.emoji_mifan);
            put("[/nanguo]", R.drawable.emoji_nanguo);
            put("[/ok]", R.drawable.emoji_ok);
            put("[/pijiu]", R.drawable.emoji_pijiu);
            put("[/pingpang]", R.drawable.emoji_pingpang);
            put("[/qiaotou]", R.drawable.emoji_qiaotou);
            put("[/qinglv]", R.drawable.emoji_qinglv);
            put("[/quantou]", R.drawable.emoji_quantou);
            put("[/shandian]", R.drawable.emoji_shandian);
            put("[/shouzhi]", R.drawable.emoji_shouzhi);
            put("[/shuai]", R.drawable.emoji_shuai);
            put("[/shuijiao]", R.drawable.emoji_shuijiao);
            put("[/taiji]", R.drawable.emoji_taiji);
            put("[/taiyang]", R.drawable.emoji_taiyang);
            put("[/tiaomei]", R.drawable.emoji_tiaomei);
            put("[/tiaopi]", R.drawable.emoji_tiaopi);
            put("[/tiaotiao]", R.drawable.emoji_tiaotiao);
            put("[/tiaowu]", R.drawable.emoji_tiaowu);
            put("[/touxiang]", R.drawable.emoji_touxiang);
            put("[/touxiao]", R.drawable.emoji_touxiao);
            put("[/tu]", R.drawable.emoji_tu);
            put("[/weiqu]", R.drawable.emoji_weiqu);
            put("[/weixiao]", R.drawable.emoji_weixiao);
            put("[/wenhao]", R.drawable.emoji_wenhao);
            put("[/wohan]", R.drawable.emoji_wohan);
            put("[/woshou]", R.drawable.emoji_woshou);
            put("[/woyun]", R.drawable.emoji_woyun);
            put("[/xia]", R.drawable.emoji_xia);
            put("[/xiangku]", R.drawable.emoji_xiangku);
            put("[/xiaohai]", R.drawable.emoji_xiaohai);
            put("[/xiaolian]", R.drawable.emoji_xiaolian);
            put("[/xiaozhi]", R.drawable.emoji_xiaozhi);
            put("[/xigua]", R.drawable.emoji_xigua);
            put("[/xihuan]", R.drawable.emoji_xihuan);
            put("[/xinsui]", R.drawable.emoji_xinsui);
            put("[/xu]", R.drawable.emoji_xu);
            put("[/yanjing]", R.drawable.emoji_yanjing);
            put("[/yaobai]", R.drawable.emoji_yaobai);
            put("[/ye]", R.drawable.emoji_ye);
            put("[/yinxian]", R.drawable.emoji_yinxian);
            put("[/youheng]", R.drawable.emoji_youheng);
            put("[/youxin]", R.drawable.emoji_youxin);
            put("[/yueliang]", R.drawable.emoji_yueliang);
            put("[/yun]", R.drawable.emoji_yun);
            put("[/zaijian]", R.drawable.emoji_zaijian);
            put("[/zan]", R.drawable.emoji_zan);
            put("[/zhadan]", R.drawable.emoji_zhadan);
            put("[/zhangzui]", R.drawable.emoji_zhangzui);
            put("[/zhanli]", R.drawable.emoji_zhanli);
            put("[/zhouma]", R.drawable.emoji_zhouma);
            put("[/zhuanquan]", R.drawable.emoji_zhuanquan);
            put("[/zhutou]", R.drawable.emoji_zhutou);
            put("[/zui]", R.drawable.emoji_zui);
            put("[/zuichun]", R.drawable.emoji_zuichun);
            put("[/zuoheng]", R.drawable.emoji_zuoheng);
            put("[/zuotaiji]", R.drawable.emoji_zuotaiji);
            put("[/zuozhuanquan]", R.drawable.emoji_zuozhuanquan);
            put("[/zuqiu]", R.drawable.emoji_zuqiu);
        }
    };

    /**
     * 问候语: 消息内容是这里的键, 值为 { 图片资源 id 的字符串, 文字 }。
     */
    Map<String, String[]> GREETINGS = new LinkedHashMap<String, String[]>() {
        {
            put("wenhouba_1", new String[] { String.valueOf(R.drawable.jgt_wenhouba_1), "你好" });
            put("wenhouba_2", new String[] { String.valueOf(R.drawable.jgt_wenhouba_2), "早上好" });
            put("wenhouba_3", new String[] { String.valueOf(R.drawable.jgt_wenhouba_3), "中午好" });
            put("wenhouba_4", new String[] { String.valueOf(R.drawable.jgt_wenhouba_4), "晚上好" });
            put("wenhouba_5", new String[] { String.valueOf(R.drawable.jgt_wenhouba_5), "晚安" });
            put("wenhouba_6", new String[] { String.valueOf(R.drawable.jgt_wenhouba_6), "想你了" });
            put("wenhouba_7", new String[] { String.valueOf(R.drawable.jgt_wenhouba_7), "吃饭了吗" });
            put("wenhouba_8", new String[] { String.valueOf(R.drawable.jgt_wenhouba_8), "保重身体" });
        }
    };
}
