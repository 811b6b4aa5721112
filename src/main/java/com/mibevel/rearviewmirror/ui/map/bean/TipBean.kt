package com.mibevel.rearviewmirror.ui.map.bean

import com.amap.api.services.help.Tip

/**
 * A search-history entry read back from the cache: a Tip that fastjson can build.
 */
class TipBean : Tip()
