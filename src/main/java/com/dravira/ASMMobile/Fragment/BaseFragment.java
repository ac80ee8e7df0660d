/*
 * Base for fragments that split setup into three hooks run in a fixed order. onCreateView calls
 * initView to build the root view, then initAction to attach listeners. initData runs later, in
 * onActivityCreated.
 */
package com.dravira.ASMMobile.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    public View rootView;
    /**
     * Set from getActivity in onCreate, so it is null before onCreate runs.
     */
    protected Context ct;

    /**
     * 相当于activty中的initview onclick注册
     */
    protected abstract void initAction();

    /**
     * 相当于activty中的initdata视图的填充和处理数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 相当于activty中oncreat
     * 初始化fragment中的视图
     */
    protected abstract View initView(LayoutInflater inflater);


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 先清空容器中已有的视图，避免重复添加
        if (container != null) {
            container.removeAllViews();
        }
        // initAction runs after initView, so subclasses can use views and fields that initView
        // assigned.
        rootView = initView(inflater);
        initAction();
        return rootView;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
        }
    }

}
