// Stand-in for the QQ connect SDK (com.tencent.tauth): receives the outcome of a QQ sign-in, share
// or user-info request.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
