/*
 * Picks a working server base URL for the app and, separately, the quickest of a list of chat
 * domains. newPingTask splits the configured domain string and builds probes for each domain,
 * first as written and then across a fixed port range per scheme. It races the probes with amb on
 * background threads; the winner, a cached URL or a network-check dialog then follows on the main
 * thread. getCheckingUrl walks the port range through the fields currentCheckCount,
 * currentCheckPort and lastCheckUrl, and newPingTask resets lastCheckUrl to empty before each
 * walk.
 */
package com.tencent.game.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.tencent.game.App;
import com.tencent.game.entity.AppAdminBean;
import com.tencent.game.main.view.LBDialog;
import com.tencent.game.service.LoadDialogFactory;
import com.tencent.game.util.stream.Stream;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

public class PingTaskManager {

    private volatile static PingTaskManager sInstance;

    /**
     * Lazy singleton with double-checked locking; the volatile field makes the fully built
     * instance visible to other threads.
     */
    public static PingTaskManager getInstance() {
        if (sInstance == null) {
            synchronized (PingTaskManager.class) {
                if (sInstance == null) {
                    sInstance = new PingTaskManager();
                }
            }
        }
        return sInstance;
    }

    public PingTaskManager() {
    }

    int getUrlPort(String urlStr) {
        int port = -1;  //默认端口

        try {
            URL url = new URL(urlStr);
            port = url.getPort();
            if (port != -1) {
                return port;
            }
        } catch (MalformedURLException e) {
        }

        return port;
    }

    private String getUrlWithoutPort(String urlStr) {

        try {
            URL url = new URL(urlStr);
            if (url.getPort() != -1) {
                return url.getProtocol() + "://" + url.getHost();
            }

        } catch (MalformedURLException e) {
            return "";
        }

        return urlStr;  //原样返回
    }

    /**
     * Port range as [min, max]. Any other scheme or a malformed URL gives an empty list, on which
     * get(0) in newPingTask throws and the run ends through onErrorReturn with an empty result.
     */
    private List<Integer> getMinMaxPorts(String urlStr) {

        try {
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            if ("https".equals(protocol)) {
                return Arrays.asList(8082, 8088);
            } else if ("http".equals(protocol)) {
                return Arrays.asList(9081, 9088);
            }
        } catch (MalformedURLException e) {
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }

    // 每次检测不一样的端口范围
    // 没有端口的url从起始端口开始检测
    // 然后递增检测
    // 直到结束端口
    // 返回空结束检测
    int currentCheckCount;  //当前检测次数，用于判断总的检测次数
    int currentCheckPort;   //当前检测的端口
    /**
     * Null until newPingTask sets it to empty; getCheckingUrl calls equals on it, so it must be
     * set first.
     */
    String lastCheckUrl;    //判断是不是换了检测目标

    private String getCheckingUrl(String urlStr, int minPort, int maxPort) {

        int checkCount = maxPort - minPort + 1; //检测的总和是检测段的总和，比如9081-9088会检测8次(第1次是最前面的端口，第8次8是最后的端口)

        // Passing back the URL returned last time strips to the same host, so the walk continues
        // instead of restarting. A domain repeating the previous one in the list is also not new;
        // it finds the count spent and gets no port probes.
        boolean isNewChecking = !lastCheckUrl.equals(getUrlWithoutPort(urlStr));
        if (isNewChecking) {
            currentCheckCount = 0;
            int port = getUrlPort(urlStr);
            if (port == -1) {
                currentCheckPort = minPort;
            } else {
                currentCheckPort = port;
            }
        }

        String res = "";
        if (++currentCheckCount <= checkCount) {
            res = getUrlWithoutPort(urlStr) + ":" + currentCheckPort;
        }

        ++currentCheckPort; //每次递增
        if (currentCheckPort > maxPort) { //超过限定的端口了
            currentCheckPort = minPort; //从头重新递增
        }

        lastCheckUrl = getUrlWithoutPort(urlStr);  //记录上次检测的域名地址

        return res;
    }

    //验证url是否联通
    private boolean hasUrlConnected(String urlStr) {
        // GET with 3 s connect and read timeouts; only a 2xx status counts, and any IOException,
        // such as a timeout or refused connection, gives false.
        boolean connected = false;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            int code = connection.getResponseCode();
            connected = (code >= 200) && (code <= 299);
            Log.d("PingTask", "hasUrlConnected - url: " + urlStr + ", code: " + code);
            connection.disconnect();
        } catch (IOException e) {
            Log.e("PingTask", "Error checking internet connection", e);
            Log.e("PingTask", "hasServerConnected: false");
            return false;
        }

        return connected;
    }

    public void newPingTask(AppAdminBean appAdminBean, Context context, Stream.Consumer<AppAdminBean> consumer) {
        // Fails before the loading dialog is shown or any thread starts.
        if (TextUtils.isEmpty(appAdminBean.domain)) {
            throw new NullPointerException("domain is null when ping.");
        }
        // The dialog stays up until doFinally destroys it, on a result or an error alike.
        LoadDialogFactory.getInstance().build(context, "域名检测中...");
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(
                Observable.just(appAdminBean.domain)
                        .subscribeOn(Schedulers.newThread())
                        .map(s -> {
                            List<String> domainList = new ArrayList<>();
                            if (s.contains(";")) {
                                String[] domainArray = s.split(";");
                                domainList.addAll(Arrays.asList(domainArray));
                            } else {
                                domainList.add(s);
                            }
                            List<String> trimmedList = new ArrayList<>();
                            for (String domain : domainList) {
                                domain = domain.trim();
                                if (domain.endsWith("/")) {
                                    domain = domain.substring(0, domain.length() - 1);
                                }
                                trimmedList.add(domain);
                            }
                            return trimmedList;
                        }).flatMap(list -> {
                            // The first domain after shuffling becomes the base URL at once,
                            // before any probe answers.
                            Collections.shuffle(list);
                            App.setBaseUrl(list.get(0));
                            lastCheckUrl = "";
                            List<Observable<String>> websites = new ArrayList<>();
                            for (String url : list) {
                                String checkingUrl = url;
                                List<Integer> minMaxPorts = getMinMaxPorts(checkingUrl);
                                int minPort = minMaxPorts.get(0);   //取得最小的端口
                                int maxPort = minMaxPorts.get(1);   //取得最大的端口
                                //最大检测次数，这个次数要大于等于使用的端口段的次数
                                int maxCheckCount = 10; //检查10次
                                int checkCount = 0;
                                boolean needCheckPort = true;

                                //检测URL是否需要指定端口
                                while (++checkCount < maxCheckCount) {
                                    // Only a portless URL is probed once as written; a URL with a
                                    // port goes straight to the walk from its own port.
                                    if (getUrlPort(checkingUrl) == -1 && needCheckPort) {   //当前url地址没有设置端口
                                        needCheckPort = false;    //第1次按原样检测，不指定端口
                                    } else {
                                        //把当前的url换成针对当前端口的url
                                        checkingUrl = getCheckingUrl(checkingUrl, minPort, maxPort);
                                    }

                                    if (TextUtils.isEmpty(checkingUrl)) {  //没有可以用的端口了
                                        break;
                                    }

                                    // Final copies for the deferred lambda, since checkingUrl
                                    // changes on each pass.
                                    final String candidateUrl = checkingUrl;
                                    final String checkUrl = candidateUrl + "/views/app_menu.json"; //拼上好玩游戏的url

                                    // defer holds the requests until amb subscribes, and
                                    // subscribeOn gives each probe its own thread, so the blocking
                                    // calls run in parallel.
                                    Observable<String> probeObservable = Observable.defer(() -> {

                                        if (hasUrlConnected(checkUrl)) {  //检测网关好不好
                                            return Observable.just(candidateUrl);
                                        }

                                        // Second try through the app's ping client with caching
                                        // disabled, so a stored response cannot count; here only
                                        // status 200 with a body succeeds. Failures emit empty
                                        // after a delay instead of an error, because amb also lets
                                        // a first error or completion win and would cancel every
                                        // other probe.
                                        CacheControl cacheControl = new CacheControl.Builder().noCache().noStore().noTransform().build();
                                        Request request = new Request.Builder().cacheControl(cacheControl).url(checkUrl).get().build();
                                        try (Response resp = App.getHttpClientForPingTask().newCall(request).execute()) {
                                            if (resp.code() == 200 && resp.body() != null) {
                                                return Observable.just(candidateUrl);
                                            } else {
                                                return Observable.just("").delay(10, TimeUnit.SECONDS);
                                            }
                                        } catch (Exception e) {
                                            return Observable.just("").delay(10, TimeUnit.SECONDS);
                                        }
                                    }).subscribeOn(Schedulers.newThread());

                                    websites.add(probeObservable);
                                }
                            }

                            // amb keeps the first source that emits and drops the rest. Each probe
                            // runs on its own thread, so all run at once. A failed probe emits ""
                            // only after 10 seconds, so a success within that window still wins.
                            // If every probe fails, the result is "".
                            return Observable.amb(websites);
                        })
                        .onErrorReturn(throwable -> {
                            // Covers errors thrown while building probes, such as an unknown
                            // scheme, mapping them to the same empty result as a lost race.
                            Log.e("PingTask", "ERROR: throwable - " + throwable.getMessage());
                            return "";
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> LoadDialogFactory.getInstance().destroy(context))
                        .subscribe(s -> {
                            // Runs at most once, as amb mirrors a single-value probe.
                            Log.d("PingTask", "choose domain: " + s);
                            if (!TextUtils.isEmpty(s)) {
                                App.setBaseUrl(s);
                                consumer.accept(appAdminBean);
                                return;
                            } else {
                                // No probe succeeded: a stored base URL is used if present,
                                // otherwise the dialog opens and the consumer is not called.
                                String urlCache = ConstantManager.getInstance().getBaseUrl(context);
                                if (!TextUtils.isEmpty(urlCache)) {
                                    App.setBaseUrl(urlCache);
                                    consumer.accept(appAdminBean);
                                } else {
                                    netCheck(context);
                                }
                            }
                            disposable.dispose();
                        })
        );
    }

    private AlertDialog mNetCheckDialog;

    //创建去网络检测的对话框
    private void netCheck(Context context) {
        // Kept while it shows, so a repeated failure adds no second dialog.
        if (mNetCheckDialog == null) {
            // Clearing on dismiss lets a later failure build a new dialog for the context passed
            // then.
            mNetCheckDialog = new LBDialog.GoToNetCheckDialog(context).create();
            mNetCheckDialog.setOnDismissListener(dialog -> mNetCheckDialog = null);
        }
        mNetCheckDialog.show();
    }

    //只是找到最快的线路，并不打开
    public void getFastestChatUrl(List<String> list, Stream.Consumer<String> consumer) {
        // Each domain gets its own thread and a GET for /image/empty.png. timeStart is taken when
        // flatMap maps the domain, so the time includes thread start-up. Results arrive in
        // completion order, so the first non-zero time is the fastest successful domain.
        Observable.fromIterable(list)
                .subscribeOn(Schedulers.newThread())
                .flatMap(domain -> {
                    long timeStart = System.currentTimeMillis();
                    return Observable.just(domain).subscribeOn(Schedulers.newThread()).map(url -> {
                        final String newUrl = url + "/image/empty.png";
                        Request request = new Request.Builder().url(newUrl).get().build();
                        try (Response response = App.getSSLOkHttpClient().newCall(request).execute()) {
                            // Elapsed milliseconds; a response measured at exactly 0 ms would read
                            // as a failure.
                            return new PingBean(url, response.isSuccessful() ? System.currentTimeMillis() - timeStart : 0);
                        } catch (Exception exception) {
                            // 0 marks a failed request, as it does an error status above.
                            return new PingBean(url, 0);
                        }
                    });
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PingBean>() {

                    // First successful result; later ones are ignored, so the consumer runs at
                    // most once, and never if every domain fails.
                    private PingBean mPingBean;

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(PingBean pingBean) {
                        if (mPingBean == null && pingBean.getTime() != 0) {
                            mPingBean = pingBean;
                            consumer.accept(mPingBean.getDomain());
                        }
                    }

                    // Errors end the stream with nothing reported to the consumer.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * A domain with its response time in milliseconds, where 0 means the request failed.
     */
    private class PingBean implements Serializable {

        private String domain;
        private long time;

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public PingBean(String domain, long time) {
            this.domain = domain;
            this.time = time;
        }

    }
}
