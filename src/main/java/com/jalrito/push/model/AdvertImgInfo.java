/*
 * Pairs an advertisement image URL with its detail URL in two public mutable fields.
 */
package com.jalrito.push.model;

/**
 * Advertisement Type
 */
public class AdvertImgInfo {
    public String imgUrl;
    public String detailUrl;

    public AdvertImgInfo(String _imgUrl, String _detailUrl) {
        imgUrl = _imgUrl;
        detailUrl = _detailUrl;
    }
}
