/*
 * Keeps a FragmentManager and a container ViewGroup and adds, removes and lists SDK fragments in
 * that container. show goes to creatFragment, which may first clear every fragment when the Bundle
 * has replace set, removes fragments of the same class when unique is set, builds the new fragment
 * through its no-argument constructor and adds it with a back stack entry named by its class.
 * Removals use commitNow so they finish before the next step, while the add is committed
 * asynchronously. onDestroy removes every fragment and drops the manager, after which each
 * method's managerIsNull guard turns it into a no-op.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.List;

public class SingleFragmentManager {
    private final String TAG = "PnSDK SingleFragmentManager ";
    /**
     * The container the fragments are added to, and the view finishActivity uses to find the host
     * activity; it may be null, in which case creatFragment refuses to add.
     */
    private ViewGroup mParent;
    /**
     * Set to null by onDestroy; every public method checks it through managerIsNull before use.
     */
    private FragmentManager mManager;

    public SingleFragmentManager(ViewGroup frameLayout, FragmentManager fragmentManager) {

        if (frameLayout != null) {
            PnLog.d(TAG, "frameLayout parent: " + frameLayout.toString());
        } else {
            PnLog.e(TAG, "frameLayout is null!");
        }
        // Stored even when null, so a null container is only caught later in creatFragment.
        mParent = frameLayout;
        mManager = fragmentManager;
    }

    /**
     * 显示Fragment
     *
     * @param show   被显示的Fragment
     * @param bundle 传给Fragment这的数据
     * @param unique 目标Fragment是否只存在一个
     */
    public void show(Class<? extends BaseFragment> show, Bundle bundle, boolean unique) {
        PnLog.v(TAG, "---------显示Fragment---------" + show);
        creatFragment(show, bundle, unique);
    }

    /**销毁时调用*/
    public void onDestroy() {
        PnLog.v(TAG, "**--onDestroy()--**");

        if(managerIsNull("onDestroy")) return;

        // Goes through every fragment the manager holds, not only those in mParent.
        List<Fragment> list = mManager.getFragments();
        for (int i = 0 ; i < list.size(); i++) {
            PnLog.d(TAG, "移除fragment：" + list.get(i).getClass().getName());
            FragmentTransaction fragmentTransaction = mManager.beginTransaction().remove(list.get(i));
            try {
                // commitNow runs each removal at once, and the exception it throws after the state
                // is saved is caught so the loop goes on with the rest.
                fragmentTransaction.commitNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // From here on every method that checks managerIsNull logs and returns, so this instance
        // cannot show fragments again.
        mManager = null;
    }

    /**
     * 移除传入的Fragment
     * @param fragment 要移除的Fragment
     */
    public void removeFragment(BaseFragment fragment) {
        PnLog.v(TAG, "---------移除Fragment---------");
        if(managerIsNull("removeFragment")) return;

        if(fragment == null) {
            PnLog.e(TAG, "removeFragment  fragment is null, return!");
            return;
        }
        PnLog.d(TAG, "移除: " + fragment.getClass().getName());
        try {
            // commitNow removes the fragment before this returns; a failure, such as the state
            // already being saved, is only printed.
            mManager.beginTransaction().remove(fragment).commitNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更具fragment name tag 移除 Fragment
     * @param fragmentName  fragment name
     */
    public void removeFragmentByName(String fragmentName) {

        if(managerIsNull("removeFragmentByName")) return;
        // TextUtils.isEmpty covers both null and "", so neither removes anything.
        if(TextUtils.isEmpty(fragmentName)) {
            PnLog.e(TAG, "removeFragmentByName , fragmentName is empty , return! ");
            return;
        }

        PnLog.v(TAG, "removeFragmentByName, 移除: " + fragmentName);

        List<Fragment> list = mManager.getFragments();
        for (int i = 0; i < list.size(); i++) {
            PnLog.d(TAG, "fragment："+ list.get(i).getClass().getName());
            // Matches the fully qualified class name, such as com.pn.sdk.fragment.PnWaitFragment,
            // and removes every instance that matches, not only the first.
            if (list.get(i).getClass().getName().equals(fragmentName)) {
                PnLog.d(TAG, "removeFragmentByName, 移除fragment：" + list.get(i).getClass().getName());
                FragmentTransaction fragmentTransaction = mManager.beginTransaction().remove(list.get(i));
                try {
                    fragmentTransaction.commitNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts every fragment the manager holds, whether visible or not, and returns 0 once
     * onDestroy has run.
     */
    public int getFragmentNum(){
        int num = 0;

        if(managerIsNull("getFragmentNum")) return 0;
        if(mManager.getFragments() != null){
            num = mManager.getFragments().size();
        } else {
            PnLog.e(TAG, "getFragmentNum ,mManager getFragments is null , return 0 !");
        }

        return num;
    }

    /**
     * 是否有正在显示的Fragment
     * @return 有可见的Fragment时返回true
     */
    public boolean isShowFragments() {
        PnLog.v(TAG, "**--isShowFragments--**");
        if(managerIsNull("isShowFragments")) return false;

        List<Fragment> list = mManager.getFragments();
        for (int i = 0; i < list.size(); i++) {
            PnLog.d(TAG, "fragment："+ list.get(i).getClass().getName());
            // Returns at the first visible fragment; hidden or detached fragments still held by
            // the manager do not count.
            if (list.get(i).isVisible()) {
                PnLog.d(TAG, "isShowFragments, showing fragment："+ list.get(i).getClass().getName());
                return true;
            }
        }
        PnLog.d(TAG, "isShowFragments, not have show fragment, retur false!");
        return false;
    }


    /**
     * 输出所有的Fragments
     */
    public void ouputFragments() {
        if(managerIsNull("ouputFragments")) return;

        List<Fragment> fragmentList = mManager.getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            PnLog.d(TAG, "存在的Fragment" + fragmentList.get(i).getClass().getName());
        }
    }

    /**finish当前宿主Activity*/
    public void finishActivity(){
        PnLog.v(TAG, "**--finishActivity()--**");

        //移除fragment
        onDestroy();

        // With no container there is no view to find the activity from, so the fragments are
        // removed but the activity stays open.
        if(mParent != null){
            Activity activity = PnUtils.getActivityFromView(mParent);
            if(activity != null){
                PnLog.d(TAG, "finishActivity: " + activity.getLocalClassName());
                activity.finish();
            }
        }

    }

    /**
     * 创建Fragment的方法
     */
    private void creatFragment(Class<? extends BaseFragment> show, Bundle bundle, boolean unique) {

        PnLog.d(TAG, "creatFragment");

        // The manager check comes first, so after onDestroy a show call logs and adds nothing.
        if(managerIsNull("creatFragment")) return;

        if(mParent == null) {
            PnLog.e(TAG, "creatFragment mParent is null , return!");
            return;
        }

        PnLog.d(TAG, "creatFragment framgment: " + show.toString() + " name: " + show.getName());

        if (bundle != null) {
            /**如果 bundle replace = true，首先移除已存在的所有的*/
            if (bundle.getBoolean("replace")) {
                List<Fragment> list = mManager.getFragments();
                for (int i = 0; i<list.size(); i++) {
                    PnLog.d(TAG, "fragment："+ list.get(i).getClass().getName());
                    PnLog.d(TAG, "creatFragment,tag is replace, 移除fragment：" + list.get(i).getClass().getName());
                    FragmentTransaction fragmentTransaction = mManager.beginTransaction().remove(list.get(i));
                    try {
                        fragmentTransaction.commitNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**移除已存在的同类fragment*/
        if (unique) {
            List<Fragment> list = mManager.getFragments();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getClass().getName().equals(show.getName())) {
                    PnLog.d(TAG, "移除fragment：" + show.getName());
                    FragmentTransaction fragmentTransaction = mManager.beginTransaction().remove(list.get(i));
                    try {
                        fragmentTransaction.commitNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        BaseFragment fragment = null;
        try {
            // Needs a public no-argument constructor on the fragment class; the Bundle, null
            // included, becomes the fragment's arguments.
            fragment = show.newInstance();
            fragment.setArguments(bundle);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        /**添加fragment*/
        FragmentTransaction addFragmentTransaction = mManager
                .beginTransaction().add(mParent.getId(), fragment);
        // The back stack entry is named by the class name, such as
        // com.pn.sdk.fragment.PnPaymentFragment, so a back press pops this add.
        addFragmentTransaction.addToBackStack(show.getName());
        // commitAllowingStateLoss only schedules the add and does not throw once the state is
        // saved, so the next line runs before the fragment's view is created.
        addFragmentTransaction.show(fragment).commitAllowingStateLoss();

        // Because the add is still pending, the fragment gets this manager before its lifecycle
        // callbacks run.
        fragment.setSingleFragmentManager(this);
    }


    /**
     * Logs the calling method's name given as tag, so the log shows which operation was skipped
     * for lack of a manager.
     */
    private boolean managerIsNull(String tag){
        boolean isNull = false;
        if (mManager == null) {
            PnLog.e(TAG, tag + ", mManager is null!");
            isNull = true;
        }
        return isNull;
    }

}
