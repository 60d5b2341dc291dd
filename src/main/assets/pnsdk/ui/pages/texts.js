/* The SDK's texts per language id, sent to Java by init.html (tranlates) and shown by toast.html.
   Java formats the {0} texts with MessageFormat, so they hold no apostrophes. */
var PnTexts = {
    cn: {
        PERMISSIONS_TO_REQUEST: '申请权限',
        PERMISSIONS_TITLE: '权限申请',
        PERMISSIONS_ALERT: '游戏需要以下权限才能正常运行：{0}',
        PERMISSIONS_RETRY_REQUEST: '重新申请',
        PERMISSIONS_REFUSE_REQUEST: '您拒绝了{0}权限，游戏需要该权限才能正常运行，请重新授权。',
        PERMISSIONS_TO_SETTING: '去设置',
        PERMISSIONS_REFUSE_ALERT: '{0}权限已被禁止，请在设置中开启。',
        QUIT_CONFIRM_CONTENT: '确定退出游戏吗？',
        CANCEL: '取消',
        OK: '确定',
        MSG_PAY_EXCEPTION: '支付异常，错误码：{0}',
        ERROR_INFO: '出错了，错误码：{0}',
        ERROR_INFO_RETRY: '出错了，请稍后重试，错误码：{0}',
        ERROR_NOT_LOGIN: '请先登录',
        BYE: '已退出登录，再见！',
        ALERT_INSTALL_FB: '请先安装 Facebook',
        ALERT_INSTALL_INSTAGRAM: '请先安装 Instagram',
        ALERT_INSTALL_TWITTER: '请先安装 Twitter'
    },
    en: {
        PERMISSIONS_TO_REQUEST: 'Request permission',
        PERMISSIONS_TITLE: 'Permission needed',
        PERMISSIONS_ALERT: 'The game needs this permission to run: {0}',
        PERMISSIONS_RETRY_REQUEST: 'Ask again',
        PERMISSIONS_REFUSE_REQUEST: 'The {0} permission was refused. The game needs it to run, please allow it.',
        PERMISSIONS_TO_SETTING: 'Open settings',
        PERMISSIONS_REFUSE_ALERT: 'The {0} permission is turned off. Please turn it on in the settings.',
        QUIT_CONFIRM_CONTENT: 'Quit the game?',
        CANCEL: 'Cancel',
        OK: 'OK',
        MSG_PAY_EXCEPTION: 'Payment error, code {0}',
        ERROR_INFO: 'Something went wrong, code {0}',
        ERROR_INFO_RETRY: 'Something went wrong, please try again later. Code {0}',
        ERROR_NOT_LOGIN: 'Please sign in first',
        BYE: 'Signed out. Bye!',
        ALERT_INSTALL_FB: 'Please install Facebook first',
        ALERT_INSTALL_INSTAGRAM: 'Please install Instagram first',
        ALERT_INSTALL_TWITTER: 'Please install Twitter first'
    }
};
