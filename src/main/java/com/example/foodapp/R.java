package com.example.foodapp;

/**
 *  Nosso arquivo R principal, nele é possível ver os identificadores das cores usadas no app,
 * das imagens, do nome do app, dos arquivos da pasta mipmap, do style e dos arquivos xml
 */
public final class R {

    private R(){

    }
        /**
         * Na classe color é possível encontrar todas as cores usadas no app e o identificador
         * referente a elas
         */
        public static final class color {

            private color() {
            }

            public static int black = 2130837506;

            public static int purple_200 = 2130837511;

            public static int purple_500 = 2130837512;
            public static int purple_700 = 2130837513;
            public static int teal_200 = 2130837514;

            public static int teal_700 = 2130837515;

            public static int white = 2130837518;
        }
        /**
         * A classe drawable indica as imagens presentes no app e seus identificadores, inclusive
         * os do icone do app
         */
        public static final class drawable {

            private drawable() {
            }

            public static int ic_launcher_background = 2130968586;
            public static int ic_launcher_foreground = 2130968587;

            public static int logo_food_app = 2130968588;
            public static int not_found = 2130968589;

            public static int not_found_recipe = 2130968590;
            public static int star_outline = 2130968606;
        }
        /**
         * Utilizado para indicar a própria logo do App como os idenficadores do round e do ic_launcher,
         * que indicam o icone normal e o icone redondo do app
         */
        public static final class mipmap {

            private mipmap() {
            }

            public static int ic_launcher = 2131230720;
            public static int ic_launcher_round = 2131230721;
        }

        /**
         * Nessa classe temos apenas o app_name, que é o nome do nosso aplicativo
         */
        public static final class string {

            private string() {
            }

            public static int app_name = 2131296257;
        }
        /**
         * Nossa classe style, que é o nome do tema que é utilizado no aplicativo
         */
        public static final class style {
            private style() {
            }
            public static int Theme_FoodApp = 2131361800;
        }
        /**
         * Nossa classe XML, que indica os arquivos xml do aplicativo, o backup_rules e o
         * data_extraction_rules
         */
        public static final class xml {

            private xml() {
            }

            public static int backup_rules = 2131492864;
            public static int data_extraction_rules = 2131492865;
        }
}
