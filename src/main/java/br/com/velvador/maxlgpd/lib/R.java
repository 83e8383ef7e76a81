package br.com.velvador.maxlgpd.lib;

public final class R {

    private R() {
    }

    /**
     * ids
     */
    public static final class id {
        public static final int progress_horizontal = 2131362110;
        public static final int web_view = 2131362246;

        private id() {
        }
    }


    /**
     * layout
     */
    public static final class layout {
        public static final int custom_view_webview = 2131558438;

        private layout() {
        }
    }


    /**
     * string
     */
    public static final class string {
        public static final int envio_lgpd = 2131820621;
        public static final int app_name = 2131820576;
        public static final int li_aceito = 2131820655;
        public static final int msg_lgdp = 2131820689;
        public static final int nao_aceito = 2131820695;
        public static final int titulo_lgdp = 2131820734;

        private string() {
        }
    }


}
