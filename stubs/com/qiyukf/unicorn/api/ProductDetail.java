// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): a product card sent into
// the chat, built with ProductDetail.Builder; it only holds what it was given.
package com.qiyukf.unicorn.api;

/**
 * Holds a product card copied field by field from its Builder, whose setters each return the
 * builder for chaining; fields never set stay null, and alwaysSend stays false.
 */
public class ProductDetail {
    private final String title;
    private final String desc;
    private final String note;
    private final String picture;
    private final boolean alwaysSend;

    private ProductDetail(Builder b) {
        title = b.title;
        desc = b.desc;
        note = b.note;
        picture = b.picture;
        alwaysSend = b.alwaysSend;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getNote() {
        return note;
    }

    public String getPicture() {
        return picture;
    }

    public boolean isAlwaysSend() {
        return alwaysSend;
    }

    public static class Builder {
        private String title;
        private String desc;
        private String note;
        private String picture;
        private boolean alwaysSend;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder setAlwaysSend(boolean alwaysSend) {
            this.alwaysSend = alwaysSend;
            return this;
        }

        public ProductDetail build() {
            return new ProductDetail(this);
        }
    }
}
