package com.torlario.cameralibrary.model.event;

import java.util.List;

/**
 * 接收拍照结果RxBus事件类
 */
public class TakePictureResult {

    public String mPath;

    public List<Float> mPoint;

    public boolean isAdd;


    public TakePictureResult(String path, boolean isAdd) {
        mPath = path;
        this.isAdd = isAdd;
    }

    /**
     * point holds one point as [x, z] in anchor space; with isAdd false the last recorded point is
     * removed.
     */
    public TakePictureResult(String path, List<Float> point, boolean isAdd) {
        mPath = path;
        mPoint = point;
        this.isAdd = isAdd;
    }
}
