package com.torlario.cameralibrary.in;

import java.util.List;

/**
 * 宿主实现的回调：拍摄结果、单张照片的增删、测得的面积
 */
public interface ImagePathCallback {
    /**
     * @param paths     照片的本地路径（不带 file://）
     * @param isConfirm true 确认提交，false 放弃（文件已删除）
     */
    void setImagepath(List<String> paths, boolean isConfirm);

    /**
     * @param path  照片的本地路径（不带 file://）
     * @param isAdd true 新拍一张，false 删除这一张
     */
    void takePhoto(String path, boolean isAdd);

    /**
     * AR 测面积的结果，单位平方米
     */
    void setArea(float area);
}
