package stfu.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int abertura=0x7f07004f;
    public static int btn_cinza=0x7f070054;
    public static int btn_verde=0x7f070059;
    public static int btn_vermelho=0x7f07005a;
    public static int concreto=0x7f07005d;
    public static int fundo_dialogo=0x7f07005e;
    public static int logo_sangue=0x7f070066;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int aba_biblioteca=0x7f0d0000;
    public static int aba_inicio=0x7f0d0001;
    public static int adicionar=0x7f0d001d;
    public static int apagar=0x7f0d001f;
    public static int app_nome=0x7f0d0020;
    public static int att_atualizar=0x7f0d0021;
    public static int att_depois=0x7f0d0022;
    public static int att_em_dia_texto=0x7f0d0023;
    public static int att_em_dia_titulo=0x7f0d0024;
    public static int att_nao_confere_texto=0x7f0d0025;
    public static int att_nao_confere_titulo=0x7f0d0026;
    public static int att_nova_texto=0x7f0d0027;
    public static int att_nova_titulo=0x7f0d0028;
    public static int att_permissao_botao=0x7f0d0029;
    public static int att_permissao_texto=0x7f0d002a;
    public static int att_permissao_titulo=0x7f0d002b;
    public static int att_sem_baixar_texto=0x7f0d002c;
    public static int att_sem_baixar_titulo=0x7f0d002d;
    public static int att_sem_servidor_texto=0x7f0d002e;
    public static int att_sem_servidor_titulo=0x7f0d002f;
    public static int barra_chat=0x7f0d0030;
    public static int barra_doe=0x7f0d0031;
    public static int barra_doe_descricao=0x7f0d0032;
    public static int barra_perfil=0x7f0d0033;
    public static int biblioteca_abrir=0x7f0d0034;
    public static int biblioteca_adicionar=0x7f0d0035;
    public static int biblioteca_buscar=0x7f0d0036;
    public static int biblioteca_nada_encontrado=0x7f0d0037;
    public static int biblioteca_parceiro=0x7f0d0038;
    public static int biblioteca_sem_internet=0x7f0d0039;
    public static int biblioteca_sem_lista=0x7f0d003a;
    public static int biblioteca_sem_perfis=0x7f0d003b;
    public static int cancelar=0x7f0d0043;
    public static int comunidade_titulo=0x7f0d0044;
    public static int comunidade_voltar=0x7f0d0045;
    public static int config_apagar_texto=0x7f0d0046;
    public static int config_apagar_titulo=0x7f0d0047;
    public static int config_apagou=0x7f0d0048;
    public static int config_bateria_botao=0x7f0d0049;
    public static int config_bateria_texto=0x7f0d004a;
    public static int config_bateria_titulo=0x7f0d004b;
    public static int config_fechar=0x7f0d004c;
    public static int config_logins_apagar=0x7f0d004d;
    public static int config_logins_limpo=0x7f0d004e;
    public static int config_logins_sobrando=0x7f0d004f;
    public static int config_logins_titulo=0x7f0d0050;
    public static int config_procurar=0x7f0d0051;
    public static int config_titulo=0x7f0d0052;
    public static int config_versao=0x7f0d0053;
    public static int config_versao_teste=0x7f0d0054;
    public static int config_versao_titulo=0x7f0d0055;
    public static int conta_nao_carregou=0x7f0d0056;
    public static int conta_numero=0x7f0d0057;
    public static int conta_recarregada=0x7f0d0058;
    public static int conta_remover_texto=0x7f0d0059;
    public static int conta_remover_titulo=0x7f0d005a;
    public static int conta_teto=0x7f0d005b;
    public static int conta_uma_no_minimo=0x7f0d005c;
    public static int conta_zoom=0x7f0d005d;
    public static int data_curta=0x7f0d005e;
    public static int flutuante_abrir=0x7f0d005f;
    public static int flutuante_fechar=0x7f0d0060;
    public static int inicio_aviso=0x7f0d0061;
    public static int inicio_carregando=0x7f0d0062;
    public static int inicio_correcao=0x7f0d0063;
    public static int inicio_escolher=0x7f0d0064;
    public static int inicio_frase=0x7f0d0065;
    public static int inicio_lema=0x7f0d0066;
    public static int inicio_noticias=0x7f0d0067;
    public static int inicio_novidade=0x7f0d0068;
    public static int inicio_sem_internet=0x7f0d0069;
    public static int inicio_sem_noticias=0x7f0d006a;
    public static int inicio_seus_jogos=0x7f0d006b;
    public static int inicio_vazio=0x7f0d006c;
    public static int janela_fechar=0x7f0d006d;
    public static int jogo_abas=0x7f0d006e;
    public static int jogo_deitar=0x7f0d006f;
    public static int jogo_e_contas=0x7f0d0070;
    public static int jogo_grade=0x7f0d0071;
    public static int jogo_levantar=0x7f0d0072;
    public static int jogo_mais_conta=0x7f0d0073;
    public static int jogo_manter_desligado=0x7f0d0074;
    public static int jogo_manter_ligado=0x7f0d0075;
    public static int jogo_matar=0x7f0d0076;
    public static int jogo_recarregar=0x7f0d0077;
    public static int jogo_remover=0x7f0d0078;
    public static int jogo_zoom_mais=0x7f0d0079;
    public static int jogo_zoom_menos=0x7f0d007a;
    public static int manter_aviso_texto=0x7f0d007b;
    public static int manter_aviso_titulo=0x7f0d007c;
    public static int manter_canal=0x7f0d007d;
    public static int ok=0x7f0d007e;
    public static int parou_entendi=0x7f0d007f;
    public static int parou_texto=0x7f0d0080;
    public static int parou_titulo=0x7f0d0081;
    public static int perfil_amigos=0x7f0d0082;
    public static int perfil_carregando=0x7f0d0083;
    public static int perfil_comunidade=0x7f0d0084;
    public static int perfil_configuracoes=0x7f0d0085;
    public static int perfil_desde=0x7f0d0086;
    public static int perfil_em_andamento=0x7f0d0087;
    public static int perfil_entrar=0x7f0d0088;
    public static int perfil_negociacoes=0x7f0d0089;
    public static int perfil_privacidade=0x7f0d008a;
    public static int perfil_reputacao=0x7f0d008b;
    public static int perfil_sair=0x7f0d008c;
    public static int perfil_sem_login=0x7f0d008d;
    public static int perfil_sem_negocio=0x7f0d008e;
    public static int perfil_servidor_fora=0x7f0d008f;
    public static int perfil_termos=0x7f0d0090;
    public static int perfil_vazio=0x7f0d0091;
    public static int perfil_venceu=0x7f0d0092;
    public static int perfil_via_discord=0x7f0d0093;
    public static int perfil_visitante=0x7f0d0094;
    public static int quantas_contas_texto=0x7f0d0095;
    public static int quantas_contas_titulo=0x7f0d0096;
    public static int recusa_agora_nao=0x7f0d0097;
    public static int recusa_atualizar=0x7f0d0098;
    public static int recusa_texto=0x7f0d0099;
    public static int recusa_titulo=0x7f0d009a;
    public static int remover=0x7f0d009b;
    public static int remover_jogo_texto=0x7f0d009c;
    public static int remover_jogo_titulo=0x7f0d009d;
    public static int tempo_h_min=0x7f0d00a0;
    public static int tempo_min=0x7f0d00a1;

    private string() {}
  }

  public static final class style {
    public static int Tema_STFU=0x7f0e00c3;
    public static int Tema_STFU_Abertura=0x7f0e00c4;
    public static int Tema_STFU_Dialogo=0x7f0e00c5;

    private style() {}
  }

  public static final class xml {
    public static int arquivos=0x7f100000;

    private xml() {}
  }
}
