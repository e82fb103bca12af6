package com.lanvotec.net;

/**
 * Turns a parsed response body into the request's result: checkSuccess decides which of the two
 * models is made.
 */
public interface KTNetModelParser
{
    boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object model);

    Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object parseResultModel);

    Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object parseResultModel);
}
