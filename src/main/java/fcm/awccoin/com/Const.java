package fcm.awccoin.com;

/**
 * 서버 관련 상수
 */
public class Const {
    // 디버깅 로그
    public static final boolean SHOW_LOG = false;

    // 서버 URL
    public static final String DOMEIN = "https://coinwallet.example/";
    public static final String WEB_URL = DOMEIN + "wallet/wallet.php?version=v1.0";

    // 토큰등록 API URL
    public static final String TOKEN_REG_ULR = DOMEIN + "api/api_token_reg.php";

    // 푸시 메시지 수신시, WEB 에 전달할 파라미터 정의
    public static final String PARAM_URL = "url";
    public static final String FB_TOKEN = "token";
}
