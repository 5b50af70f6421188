package com.lanvilia.alone.util

import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult

/** The type the log report's answer is read as. */
class ReportTypeToken : TypeToken<BaseResult<Any>>()
