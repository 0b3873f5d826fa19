/*
 * Holds seven mutable strings under non-Latin property names, referenced exactly as written.
 */
package com.welvario.app.bean

class AttrMap(
        var 材质: String,
        var 圈号: String,
        var 主钻: String,
        var 分钻: String,
        var 副钻: String,
        var 克拉: String,
        var 宽度: String
)
