/*
 * Builds the home screen as a ScrollView over one vertical list holding a cover, a section with
 * the player's games and a news section. Every time the screen is shown, aoMostrar rebuilds the
 * games section from app.repo. It loads news only while carregou is false. News is read and parsed
 * on the app.fundo executor, and the result is handed back to the UI thread. The UI thread then
 * swaps the loading notice for up to 15 cards or a failure notice.
 */
package stfu.android.principal

import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import stfu.android.R
import stfu.android.site.ArquivoDoSite
import stfu.android.site.Leitores
import stfu.android.site.Novidade
import stfu.android.ui.Chapa
import stfu.android.ui.Cor
import stfu.android.ui.IDIOMA_DO_CONTEUDO
import stfu.android.ui.MATCH
import stfu.android.ui.TITULO
import stfu.android.ui.WRAP
import stfu.android.ui.aviso
import stfu.android.ui.botao
import stfu.android.ui.dp
import stfu.android.ui.dpf
import stfu.android.ui.tituloSecao

class TelaInicio(private val app: PrincipalActivity) : Tela {

    /**
     * Holds every section in the order that init adds them; the 24dp bottom padding keeps the last
     * card clear of the screen edge.
     */
    private val lista = LinearLayout(app).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, 0, app.dp(24))
    }
    /** Seção de seus jogos; refeita toda vez que a tela aparece. */
    private val seusJogos = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
    private val noticias = LinearLayout(app).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(app.dp(12), 0, app.dp(12), 0)
    }
    /**
     * Becomes true only after news arrives from the network. A load served from cache, or one that
     * throws, leaves it false, so the next aoMostrar tries again.
     */
    private var carregou = false

    override val raiz = ScrollView(app).apply {
        addView(lista)
        setBackgroundColor(Cor.FUNDO)
    }

    /**
     * The order of these calls sets the order on screen: cover, games, news heading, then news.
     */
    init {
        lista.addView(capa())
        lista.addView(seusJogos)
        lista.addView(app.tituloSecao(app.getString(R.string.inicio_noticias)))
        lista.addView(noticias)
    }

    /** A carinha do app. Fundo de concreto, logo grande, frase. */
    private fun capa(): View {
        val box = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(app.dp(20), app.dp(26), app.dp(20), app.dp(20))
            // The concreto bitmap is tiled on both axes and drawn at alpha 90 out of 255, so it
            // stays faint behind the logo and text.
            background = BitmapDrawable(
                app.resources, BitmapFactory.decodeResource(app.resources, R.drawable.concreto),
            ).apply {
                tileModeX = Shader.TileMode.REPEAT
                tileModeY = Shader.TileMode.REPEAT
                alpha = 90
            }
        }
        box.addView(ImageView(app).apply {
            setImageResource(R.drawable.logo_sangue)
            adjustViewBounds = true
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        box.addView(TextView(app).apply {
            text = app.getString(R.string.inicio_lema)
            setTextColor(Cor.FRACO)
            textSize = 12f
            letterSpacing = 0.35f
            gravity = Gravity.CENTER
            setPadding(0, app.dp(10), 0, 0)
        })
        box.addView(TextView(app).apply {
            text = app.getString(R.string.inicio_frase)
            setTextColor(Cor.TEXTO)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, app.dp(8), 0, 0)
        })
        return box
    }

    /**
     * Games are reread from app.repo each time the screen appears, while news waits until a
     * network load has succeeded.
     */
    override fun aoMostrar() {
        pintarSeusJogos()
        if (!carregou) carregarNoticias()
    }

    /**
     * Clears the section and rebuilds it from scratch. With no games, it shows a message and a
     * button to BIBLIOTECA, then returns before building the strip.
     */
    private fun pintarSeusJogos() {
        seusJogos.removeAllViews()
        val jogos = app.repo.ler().jogos
        seusJogos.addView(app.tituloSecao(app.getString(R.string.inicio_seus_jogos)))
        if (jogos.isEmpty()) {
            seusJogos.addView(LinearLayout(app).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(app.dp(16), 0, app.dp(16), 0)
                addView(TextView(app).apply {
                    text = app.getString(R.string.inicio_vazio)
                    setTextColor(Cor.FRACO)
                    textSize = 14f
                    setPadding(0, 0, 0, app.dp(12))
                })
                addView(
                    app.botao(app.getString(R.string.inicio_escolher), Chapa.PRIMARIO) {
                        app.mostrar(PrincipalActivity.BIBLIOTECA)
                    },
                    LinearLayout.LayoutParams(WRAP, WRAP),
                )
            })
            return
        }
        // Faixa horizontal com um botão por jogo adicionado.
        val faixa = LinearLayout(app).apply { setPadding(app.dp(16), 0, app.dp(16), 0) }
        // Each button shows the game's name and its number of accounts and opens that game by id.
        // The HorizontalScrollView lets a long strip scroll sideways.
        for (jogo in jogos) {
            faixa.addView(
                app.botao(
                    app.getString(R.string.jogo_e_contas, jogo.nome, jogo.contas.size),
                    Chapa.NORMAL,
                ) { app.abrirJogo(jogo.id) },
                LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = app.dp(8) },
            )
        }
        seusJogos.addView(HorizontalScrollView(app).apply {
            isHorizontalScrollBarEnabled = false
            addView(faixa)
        })
    }

    /**
     * Shows a loading notice first, then does the file read and parse off the UI thread. Any
     * exception from either step is caught into a Result, so the UI callback always runs and
     * always clears the notice.
     */
    private fun carregarNoticias() {
        noticias.removeAllViews()
        noticias.addView(app.aviso(app.getString(R.string.inicio_carregando)))
        app.fundo.execute {
            val resultado = try {
                val lido = ArquivoDoSite(app.cacheDir).texto("novidades.json")
                // Pairs whether the text came from the network with the parsed items, so the UI
                // side can both warn about offline data and decide on carregou.
                Result.success(lido.daRede to Leitores.novidades(lido.texto, IDIOMA_DO_CONTEUDO))
            } catch (e: Exception) {
                Result.failure(e)
            }
            app.runOnUiThread {
                noticias.removeAllViews()
                // On a cached success, the offline notice goes above the cards and carregou stays
                // false.
                resultado.onSuccess { (daRede, itens) ->
                    carregou = daRede
                    if (!daRede) noticias.addView(app.aviso(app.getString(R.string.inicio_sem_internet)))
                    // At most the first 15 items, in the order the parser returned them, become
                    // cards.
                    itens.take(15).forEach { noticias.addView(cartao(it)) }
                }
                if (resultado.isFailure) noticias.addView(app.aviso(app.getString(R.string.inicio_sem_noticias)))
            }
        }
    }

    /**
     * The label depends on tipo: "patch" maps to inicio_correcao, "aviso" to inicio_aviso, and any
     * other value to inicio_novidade. The date is parsed as yyyy-MM-dd with Locale.ROOT so the
     * parsing does not depend on the device. It is then reformatted with the data_curta pattern in
     * the device locale. If the text does not parse, it is shown exactly as received.
     */
    private fun cartao(n: Novidade): View {
        val etiqueta = app.getString(
            when (n.tipo) {
                "patch" -> R.string.inicio_correcao
                "aviso" -> R.string.inicio_aviso
                else -> R.string.inicio_novidade
            },
        )
        val data = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(n.data)!!
                .let { SimpleDateFormat(app.getString(R.string.data_curta), Locale.getDefault()).format(it) }
        } catch (e: ParseException) {
            n.data
        }
        // The card is a row: a 3dp full-height stripe, green for patches and accent otherwise,
        // then a text column whose weight of 1 takes the remaining width.
        return LinearLayout(app).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(Cor.PAINEL)
                cornerRadius = app.dpf(8f)
                setStroke(app.dp(1), Cor.BORDA)
            }
            addView(View(app).apply {
                setBackgroundColor(if (n.tipo == "patch") Cor.OK else Cor.ACENTO)
            }, LinearLayout.LayoutParams(app.dp(3), MATCH))
            addView(
                LinearLayout(app).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(app.dp(12), app.dp(10), app.dp(12), app.dp(12))
                    addView(TextView(app).apply {
                        text = "${etiqueta.uppercase()} · $data"
                        setTextColor(Cor.FRACO)
                        textSize = 10f
                        letterSpacing = 0.08f
                    })
                    addView(TextView(app).apply {
                        text = n.titulo
                        typeface = TITULO
                        setTextColor(Cor.TEXTO)
                        textSize = 16f
                        setPadding(0, app.dp(3), 0, app.dp(5))
                    })
                    addView(TextView(app).apply {
                        text = n.texto
                        setTextColor(0xFFC9C7C0.toInt())
                        textSize = 13f
                        setLineSpacing(0f, 1.15f)
                    })
                },
                LinearLayout.LayoutParams(0, WRAP, 1f),
            )
        }.apply {
            // These params are set on the card itself so that, once it is added to noticias, it
            // fills the width with a 10dp gap below each card.
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply {
                bottomMargin = app.dp(10)
            }
        }
    }
}
