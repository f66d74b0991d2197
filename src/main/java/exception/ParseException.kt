package exception

import model.ApiResponse

/** A successful envelope whose data could not be mapped. */
class ParseException(val httpCode: Int, response: ApiResponse<*>?) :
    Exception("Fail to parse data, httpCode=$httpCode")
