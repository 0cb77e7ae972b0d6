/*
 * Serializable result carried back in the result Intent: two counts, a scene type, and a list of
 * Image entries holding local file paths.
 */
package com.torlario.cameralibrary.model;

import java.io.Serializable;
import java.util.List;

/**
 * 拍摄结果，随结果 Intent 以 "taskbean" 返回
 */
public class TaskImageBean implements Serializable {
    private int updateCount;
    private int totalCount;
    private int sceneType;
    private List<Image> images;

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    /**
     * A non-static inner class, so each Image keeps a reference to its TaskImageBean, and
     * serializing an Image also serializes the enclosing bean.
     */
    public class Image implements Serializable {
        private String localPath;

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }
}
