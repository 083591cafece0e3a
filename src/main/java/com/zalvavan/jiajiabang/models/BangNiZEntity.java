/*
 * Builds a front-page model from a JSON object whose "o" array holds one object per module.
 * initWithJson walks that array and uses each module's moduleId to choose which list to fill: "2"
 * fills activityDtoList and "5" fills carouselDiagram, both with FrontPageModuleContentDto items,
 * and "3" fills ofmucroomDtoList with RoomEntity items. Any other id fills no list. The five
 * scalar fields are overwritten for every non-null module object, so after parsing they describe
 * the last such element of "o".
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BangNiZEntity extends BaseEntity {

    private static final long serialVersionUID = -628800327209466209L;

    /**
     * Holds the moduleId of the last module object parsed, not of any particular list.
     */
    public String moduleId;

    public String indexOrder;

    public String mappingtype;

    public String moduleTitle;

    public String shareNumber;

    /**
     * Null until a module with id "5" is parsed; a later module with the same id replaces this
     * list rather than adding to it.
     */
    public List<FrontPageModuleContentDto> carouselDiagram; // 轮播图

    /**
     * Null until a module with id "3" is parsed; a later module with id "3" replaces the whole
     * list.
     */
    public List<RoomEntity> ofmucroomDtoList; // 聊天室列表

    /**
     * Null until a module with id "2" is parsed; a later module with id "2" replaces the whole
     * list.
     */
    public List<FrontPageModuleContentDto> activityDtoList; // 活动列表

    public List<FrontPageModuleContentDto> getActivityDtoList() {
        return activityDtoList;
    }

    public void setActivityDtoList(List<FrontPageModuleContentDto> activityDtoList) {
        this.activityDtoList = activityDtoList;
    }

    public List<FrontPageModuleContentDto> getCarouselDiagram() {
        return carouselDiagram;
    }

    public void setCarouselDiagram(List<FrontPageModuleContentDto> carouselDiagram) {
        this.carouselDiagram = carouselDiagram;
    }

    public List<RoomEntity> getOfmucroomDtoList() {
        return ofmucroomDtoList;
    }

    public void setOfmucroomDtoList(List<RoomEntity> ofmucroomDtoList) {
        this.ofmucroomDtoList = ofmucroomDtoList;
    }

    public String getIndexOrder() {
        return indexOrder;
    }

    public void setIndexOrder(String indexOrder) {
        this.indexOrder = indexOrder;
    }

    public String getMappingtype() {
        return mappingtype;
    }

    public void setMappingtype(String mappingtype) {
        this.mappingtype = mappingtype;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public String getShareNumber() {
        return shareNumber;
    }

    public void setShareNumber(String shareNumber) {
        this.shareNumber = shareNumber;
    }

    @Override
    public void initWithJson(JSONObject json) {
        // When "o" is missing, the loop condition fails at once and every field keeps its prior
        // value, which is null on a new instance.
        JSONArray data = json.optJSONArray("o");
        for (int j = 0; data != null && j < data.length(); j++) {
            JSONObject d = data.optJSONObject(j);
            if (d != null) {
                // optString returns an empty string for a missing key, so a module without
                // moduleId matches no branch but still sets the scalar fields below.
                String lmoduleId = d.optString("moduleId");
                if (lmoduleId.equals("2")) {
                    JSONArray list = d.optJSONArray("activityDtoList");// 活动列表

                    // A fresh list is made for each matching module, and the assignment after the
                    // loop replaces any earlier one; if "activityDtoList" is missing, the result
                    // is an empty list, not null.
                    List<FrontPageModuleContentDto> activitylist = new ArrayList<FrontPageModuleContentDto>();// 存放活动对象的集合
                    for (int i = 0; list != null && i < list.length(); i++) {
                        FrontPageModuleContentDto fpmcdto = new FrontPageModuleContentDto();
                        JSONObject j1 = list.optJSONObject(i);
                        // Non-object entries are skipped here, so the activity list can be shorter
                        // than the JSON array.
                        if (j1 == null) {
                            continue;
                        }

                        // optLong returns a primitive that autoboxes to Long, so a missing key
                        // gives 0L and never null; for example, {"id": 7} yields id 7 and moduleId
                        // 0.
                        Long id = j1.optLong("id");
                        Long moduleId = j1.optLong("moduleId");
                        Long objectId = j1.optLong("objectId");
                        String title = j1.optString("title");
                        String imgUrl = j1.optString("imgUrl");
                        String type = j1.optString("type");
                        String url = j1.optString("url");
                        Long indexOrder = j1.optLong("indexOrder");
                        Long status = j1.optLong("status");
                        // No entry time is read from JSON; every item gets a null entrytime.
                        Date entrytime = null;
                        Double sumMoney = j1.optDouble("sumMoney");

                        fpmcdto.setId(id);
                        fpmcdto.setModuleId(moduleId);
                        fpmcdto.setObjectId(objectId);
                        fpmcdto.setTitle(title);
                        fpmcdto.setImgUrl(imgUrl);
                        fpmcdto.setType(type);
                        fpmcdto.setUrl(url);
                        fpmcdto.setIndexOrder(indexOrder);
                        fpmcdto.setStatus(status);
                        fpmcdto.setEntrytime(entrytime);
                        fpmcdto.setStatus(status);
                        activitylist.add(fpmcdto);
                    }
                    this.activityDtoList = activitylist;
                }
                else if (lmoduleId.equals("5")) {
                    // Carousel items are mapped from the same keys, and to the same setters, as
                    // activity items.
                    JSONArray list = d.optJSONArray("carouselDiagram");// 轮播图

                    List<FrontPageModuleContentDto> carouselDiagramlist = new ArrayList<FrontPageModuleContentDto>();// 存放轮播图对象的集合

                    for (int j2 = 0; list != null && j2 < list.length(); j2++) {
                        FrontPageModuleContentDto fpmcdto = new FrontPageModuleContentDto();
                        JSONObject j1 = list.optJSONObject(j2);

                        Long id = j1.optLong("id");
                        Long moduleId = j1.optLong("moduleId");
                        Long objectId = j1.optLong("objectId");
                        String title = j1.optString("title");
                        String imgUrl = j1.optString("imgUrl");
                        String type = j1.optString("type");
                        String url = j1.optString("url");
                        Long indexOrder = j1.optLong("indexOrder");
                        Long status = j1.optLong("status");
                        Date entrytime = null;
                        Double sumMoney = j1.optDouble("sumMoney");

                        fpmcdto.setId(id);
                        fpmcdto.setModuleId(moduleId);
                        fpmcdto.setObjectId(objectId);
                        fpmcdto.setTitle(title);
                        fpmcdto.setImgUrl(imgUrl);
                        fpmcdto.setType(type);
                        fpmcdto.setUrl(url);
                        fpmcdto.setIndexOrder(indexOrder);
                        fpmcdto.setStatus(status);
                        fpmcdto.setEntrytime(entrytime);
                        fpmcdto.setStatus(status);
                        carouselDiagramlist.add(fpmcdto);
                    }
                    this.carouselDiagram = carouselDiagramlist;

                }
                else if (lmoduleId.equals("3")) {
                    // The JSONArray is named List, but the next declaration still means
                    // java.util.List, because a name in a type position is resolved as a type.
                    JSONArray List = d.optJSONArray("ofmucroomDtoList");// 聊天室

                    List<RoomEntity> Ofmucroomlist = new ArrayList<RoomEntity>();// 存放聊天室对象的集合

                    for (int j3 = 0; List != null && j3 < List.length(); j3++) {
                        RoomEntity roomentity = new RoomEntity();
                        JSONObject j3object = List.optJSONObject(j3);
                        // Keys map to room fields as follows: roomIds to roomID, groupName to
                        // naturalName, redPacketNumber to count, groupImageUrl to groupLogo, and
                        // name to name; a missing redPacketNumber gives count 0.
                        String roomIds = j3object.optString("roomIds");
                        String groupName = j3object.optString("groupName");
                        int redPacketNumber = j3object.optInt("redPacketNumber");
                        String groupImageUrl = j3object.optString("groupImageUrl");
                        String name = j3object.optString("name");

                        roomentity.setroomID(roomIds);
                        roomentity.setnaturalName(groupName);
                        roomentity.setcount(redPacketNumber);
                        roomentity.setname(name);
                        roomentity.setgroupLogo(groupImageUrl);
                        Ofmucroomlist.add(roomentity);
                    }
                    this.ofmucroomDtoList = Ofmucroomlist;

                }

                // This part runs for every non-null module object whatever its id, so these five
                // fields end up with the last module's values.
                String lindexOrder = d.optString("indexOrder");
                String lmappingtype = d.optString("mappingtype");
                String lmoduleTitle = d.optString("moduleTitle");
                String lshareNumber = d.optString("shareNumber");
                this.indexOrder = lindexOrder;
                this.mappingtype = lmappingtype;
                // For example, "o": [{"moduleId":"2",...},{"moduleId":"5",...}] leaves moduleId
                // "5", while activityDtoList still holds the items of module 2.
                this.moduleId = lmoduleId;
                this.moduleTitle = lmoduleTitle;
                this.shareNumber = lshareNumber;
            }
        }

    }
}
