// Stand-in for the Tencent QQ SDK (not the real SDK): only what the project calls.
package com.tencent.tauth;

public interface IUiListener
{
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
