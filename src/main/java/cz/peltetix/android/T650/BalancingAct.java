package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BalancingAct extends Activity {
	ProjectT650 project;
	
	private static final int STATE_NEW = 0;
	private static final int STATE_MEASURED = 1;
	private static final int STATE_BALANCED = 2;
	private static final int STATE_NOT_BALANCED = 3;
	private static final int STATE_CHECKED = 4;
	private static final int STATE_NOT_BALANCED_BIG = 5;
	private static final int STATE_NOT_BALANCED_LOW = 6;
	private static final int STATE_LOW_MINIMAL_P = 7;
	private static final int STATE_PROPORTIONAL_MEASURED = 8;
	
	static public final int MAX_VETVI=60;	/* maximalni pocet vetvi */
	static public final double ZMENSENIRL=0.97;    /* [-] Zmensovaci koeficient pro zmenseni Rp pri vypoctu Rp */
	static public final double ZVYSENI=0.75;       /* [-] Vychozi zvyseni prutoku pri vypoctu Rs a Rp */
	
	public static final int VSTAV_DEFAULT=0;	/* neznamy stav vetve */
	public static final int VSTAV_MINN=1;		/* stav minimalni nastaveni */
	public static final int VSTAV_MAXN=2;		/* stav maximalniho nastaveni */
	public static final int VSTAV_MAXN_DECF=6;	/* stav maximalniho nastaveni pri snizovani prutoku */
	public static final double MINTLAK=3000;		/* [Pa] Minimalni tlakova ztrata vetve */
	
	public static final int RV_OK=0;	/* navratova hodnota funkce vypocetRV */
	public static final int RV_LOWFLOW=1;	/* navratova hodnota funkce vypocetRV */
	public static final int RV_MAXPRESSURE=2;	/* navratova hodnota funkce vypocetRV */
	public static final int RV_STAV3=3;	/* eRV:ventil ma stav 3 nedostatek prutoku v minimalnim nastaveni */
	
	public static final String PROJECT_BALANCED_FILENAME="balanced.template";
	public static final String PROJECT_FILENAME="project_filename";
	protected static final int IDNO = 2;	/* zamitnuti dialogu */
	private static final int IDYES = 1;	/* potvrzeni dialogu */
	private static final int IDCANCEL = 0;	/* zruseni dialogu */
	private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;	/* konstanta pro vyvolani dialogu pro vyber otevrenoho souboru */

	/** Vybrany soubor 1 pro vyrovnavani vykonovym zpusobem */
	String fileName1;
	/** Vybrany soubor 2 pro vyrovnavani vykonovym zpusobem */
	String fileName2;

	double PStop[]=new double[MAX_VETVI+1];  /* [Pa] tlak vetve v zavrenem stavu */
	double QInit[]=new double[MAX_VETVI+1];  /* [l/s] Puvodni pocatecni prutok */
	double QZad[]=new double[MAX_VETVI+1];   /* [l/s] Zadany prutok */
	double RS[]=new double[MAX_VETVI+1];     /* [Pam] Rs kolektoru */
	double RL[]=new double[MAX_VETVI+1];     /* [Pam] Rp vetve bez Rk */
	double RZA[]=new double[MAX_VETVI+1];   /* [Pam] vypoctene rezistance mezi koncovymi vetvemi a pripojnym bodem 0 potrubi */
	double Prutok_Vyp[]=new double[MAX_VETVI+1]; /* [l/s] Vypocteny prutok ve vetvi */
	double Tlak_Vyp[]=new double[MAX_VETVI+1];  /* [Pa] Vypocteny tlak u vetve */
	double RVMin[]=new double[MAX_VETVI+1];  /* [Pam] Minimalni hodnota ventlu jakou je mozno na vetvi nastavit */
	double RVMax[]=new double[MAX_VETVI+1];  /* [Pam] Maximalni hodnota ventlu jakou je mozno na vetvi nastavit */


	byte Vetev_Stav[]=new byte[MAX_VETVI+1];  /* urcuje stav vetve (VSTAV_...) */
	
	double tlak_min; 	/* kriticky minimalni tlak */
	double KV;
	boolean bezSpolVent;	/* false = mame spol. ventil, true = bez spol. ventilu */
	double QSum;
	int ret;
	int stav;
	int max;				/* celkovy pocet vetvi */
	
	/** Pomocne ventily pro vypocet */
	Valve BalanceV = null;
	Valve TempV = null;
	
	TextView textViewProjectName;
	Button buttonBasicBalancing;
	Button buttonMiddlePowerBalancing;
	TextView textViewStatus;
	/// Tlak ve spojeni aktualniho projektu
	double tlak_pro_spojeni;
	double Fnko;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balancing);
		textViewProjectName = (TextView) findViewById(R.id.textViewProjectName);
		buttonBasicBalancing = (Button) findViewById(R.id.buttonBasicBalancing);
		buttonMiddlePowerBalancing = (Button) findViewById(R.id.buttonMiddlePowerBalancing);
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);
		BalanceV = new Valve(this);
		TempV = new Valve(this);
		project = new ProjectT650(this);
		if (getIntent().hasExtra(PROJECT_FILENAME))
		{
			fileName1 = getIntent().getStringExtra(PROJECT_FILENAME);
			project.loadProject(fileName1);
			textViewProjectName.setText(project.name);
			max = project.branchCount;
		} else
		{
			finish();
		}
	}
	
	/**
	 * Left empty, so every ChangeBar(...) progress call in KompletniVypocet has no visible effect.
	 */
	void ChangeBar(int k)
	{
		/* Zatim skoncil toto prazdnou */
	}
	
	void Message(String msg)
	{
		textViewStatus.setText(msg);
	}
	
	/**
	 * Clamps negative input to 0 so that pressures which go below zero give zero flow instead of
	 * NaN.
	 */
	double asqrt(double d)
	{
		if(d<0) return(0);
		else return(Math.sqrt(d));
	}
	double na2(double d)
	{
		return d*d;
	}

	/**
	 * Resistances here are combined in quadrature: with loss = 0.1*(R*Q)^2, two series parts give
	 * sqrt(r1^2+r2^2), so 3 and 4 give 5.
	 */
	double SER(double r1, double r2)
	{
		return(asqrt(r1*r1+r2*r2));
	}

	/**
	 * Returns -1 as a marker when r2 exceeds r1; callers test for exactly -1 and replace it with
	 * 0.
	 */
	double SERMINUS(double r1, double r2)
	{
		if(r1<r2) return(-1);
		else return(asqrt(r1*r1-r2*r2));
	}
	
	/**
	 * Only used on the resistances of the VypocetQ sweep; RZA[max]=1e30 there makes the last
	 * branch's parallel term equal to its own resistance.
	 */
	double PAR(double r1, double r2)
	{
		return(1/(1/r1+1/r2));
	}
	
	/**
	 * Network sweep from the last branch back to 0: RZA[p-1] holds the collector piece RS[p] in
	 * series with everything from branch p onward, then pressures and flows are run forwards from
	 * the inlet.
	 */
	void VypocetQ()
	{
	int k=0;
	int p;
	double soucet=0;

	RZA[max]=1e30;
	for (p=max; p>k; p--) {
		double v_soucet=SER(project.branches[p].rv,RL[p]); /* celkove Rp vetve */
		if (p==max) soucet=SER(RS[max],v_soucet);

		RZA[p-1]=SER(RS[p],PAR(v_soucet,RZA[p]));
		}

	// Keeps each RS at least 1% of the resistance it feeds so that a collector resistance never
	// reaches zero.
	if (RS[max]<soucet*0.01) RS[max]=soucet*0.01;
	for (p=max-1; p>k; p--) {
		if (RS[p]<RZA[p]*0.01) RS[p]=RZA[p]*0.01;
		}

	// Pressure after the common valve on branch 0: the inlet pressure minus the loss 0.1*(Q*R)^2,
	// with the flow Q taken from sqrt(10*p) over the series of RZA[0] and branch 0's valve
	// resistance.
	Tlak_Vyp[0]=project.inputPressure-0.1*na2(asqrt(10*project.inputPressure)/SER(RZA[0],project.branches[0].rv)*project.branches[0].rv);
	for (p=1; p<=max; p++) {
		Tlak_Vyp[p]=Tlak_Vyp[p-1]-0.1*na2(asqrt(10*Tlak_Vyp[p-1])/RZA[p-1]*RS[p]);
		Prutok_Vyp[p]=asqrt(10*Tlak_Vyp[p])/(SER(project.branches[p].rv,RL[p]));
		}

	}

	/**
	 * Pulls RL toward the measured flow: delta blends 40% of the calculated/initial flow ratio
	 * with 0.6, e.g. a ratio of 1.5 gives 1.2, so the total resistance grows by 20% and RL absorbs
	 * the change.
	 */
	void OpravaRp()
	{
		int k=0;
		int i;
		double delta;
		double rdx;
		for(i=max; i>k; i--) {
			delta=Prutok_Vyp[i]/QInit[i]*0.4+0.6;
			rdx=SER(RL[i],project.branches[i].rv);
			RL[i]=SERMINUS(rdx*delta,project.branches[i].rv);
			// A valve resistance larger than the scaled total leaves no room for RL, so it becomes
			// 0.
			if(RL[i]==-1) RL[i]=0;
			}
	}
	
	/**
	 * Scales every RS by the ratio of cumulative calculated to initial flow, summed from the last
	 * branch up to i.
	 */
	void OpravaRs()
	{
		int k=0;
		int i;

		double qr_suma,qv_suma=0,delta;
		qr_suma=0;
		for(i=max; i>k; i--) {
			qv_suma+=Prutok_Vyp[i];
			qr_suma+=QInit[i];
			  delta=qv_suma/qr_suma;
			  // Ratios just off 1 are pushed out to at least 5% so that small corrections still
			  // move RS.
			  if(delta<1.05 && delta>1.0) /* aby se i male prutoky (stukove) daly korigovat na nulu */
					delta=1.05;
			  if(delta>0.95 && delta<1.0)
					delta=0.95;
			  RS[i]*=delta;
			}
	}

	/*
		Vypocet tlakovych ztrat na vetvi 0
	*/
	void VypocetRV0()
	{
		// Only the common valve drops the pressure between the inlet and Tlak_Vyp[0]; QSum must
		// already hold the total flow of branches 1..max.
		project.branches[0].rv=asqrt(10*(project.inputPressure-Tlak_Vyp[0]))/QSum;
		if(project.branches[0].rv>RVMax[0])
		{
			project.branches[0].rv=RVMax[0];
			project.state=STATE_NOT_BALANCED;
		}
		if(project.branches[0].rv<RVMin[0])
		{
			project.branches[0].rv=RVMin[0];
			project.state=STATE_NOT_BALANCED;
		}
	}

	/*
		Vypocet rezistance ventilu
		@param int p je cislo aktualni vetve (od posledni k prvni)
		@return int navratova hodnota
			 RV_OK= vsecnho v poradku
			 RV_LOWFLOW = nemame dostatek prutoku
			 RV_MAXPRESSURE = prekrocen maximalni povoleny tlak
			 RV_STAV3 = vetev je ve stavu VSTAV_MINN
	*/
	int VypocetRV(int p)
	{

	// Loops again only when the required valve resistance exceeds RVMax; then the branch is set to
	// RVMax and VSTAV_MINN and is recalculated as a fixed resistance.
	while (true) {
		if (p==max) {
			/* u posledni vetve se tlak odvozuje od minimalniho tlaku */
			Tlak_Vyp[max]=tlak_min+0.1*na2(RL[max]*QZad[max]);
			if(Tlak_Vyp[max]>project.inputPressure*1.01)
				return(RV_MAXPRESSURE);
			}

		if (Vetev_Stav[p]==VSTAV_MINN || Vetev_Stav[p]==VSTAV_MAXN) {
			/* vetev je zavrena nebo otevrena, spocti jen nove tlakove pomery */
			KV=(SER(project.branches[p].rv,RL[p]));
			Prutok_Vyp[p]=asqrt(Tlak_Vyp[p]*10)/KV;
			break;
			}
		// States other than DEFAULT and MAXN_DECF leave Prutok_Vyp unchanged and only add it to
		// QSum.
		if (Vetev_Stav[p]!=VSTAV_DEFAULT && Vetev_Stav[p]!=VSTAV_MAXN_DECF)
			break;

		// Valve resistance needed for QZad at this pressure, after RL is removed in quadrature; -1
		// means RL alone is already too large, which the next test reports as low flow.
		KV=SERMINUS(asqrt(Tlak_Vyp[p]*10)/QZad[p],RL[p]);

		if(KV<RVMin[p])
		{
			/* nedostatek prutoku */
			return(RV_LOWFLOW);
		}
		if(!(KV>RVMax[p])) {
			project.branches[p].rv=KV;
			Prutok_Vyp[p]=QZad[p];
			break;
			}
		/* ventil na maximalni rezistanci a prepocet v novem stavu */
		project.branches[p].rv=RVMax[p];
		Vetev_Stav[p]=VSTAV_MINN;
		}
	QSum+=Prutok_Vyp[p];
	// The collector piece RS[p] carries the cumulative QSum of branches p..max, so the pressure
	// rises going upstream.
	Tlak_Vyp[p-1]=Tlak_Vyp[p]+0.1*na2(QSum*RS[p]);

	if(Tlak_Vyp[p-1]>project.inputPressure*1.01)
		return(RV_MAXPRESSURE);

	if (Vetev_Stav[p]==VSTAV_MINN)
		return(RV_STAV3);
	/* Kontrola, zda tlakova ztrata na ventilu neni prilis mala */
	if (Vetev_Stav[p]==VSTAV_DEFAULT && project.branches[p].rv*QZad[p]<asqrt(30000))
		return(RV_LOWFLOW);
	return(RV_OK);
	}

	/** Hleda presetting (nastaveni) ventilu BalanceV pro pozadovane Kv.
		@return false, pokud pozadovane Kv lezi mimo rozsah ventilu */
	boolean VypocetNzKv(double Kv_Vyp)
	{
		int k;
		double dk,pom=0;
		BalanceV.n=BalanceV.nMax;
		BalanceV.calculateKv();
		// The 1e-5 tolerances accept a requested Kv that lies just at the nMax or nMin limit.
		if(BalanceV.kv+1e-5<Kv_Vyp) return(false);
		BalanceV.n=BalanceV.nMin;
		BalanceV.calculateKv();
		if(BalanceV.kv-1e-5>Kv_Vyp) return(false);

		/* puleni intervalu */
		dk=128;
		for(k=0; k<21; k++) {
			dk/=2;
			 pom=pom+dk;
			/* presetting vyssi maximalniho nelze nastavit*/
			 if(pom>BalanceV.nMax) {
				 pom=pom-dk;
				 continue;
				 }
			/* presetting nizsi minimalniho nelze nastavit*/
			if(pom<BalanceV.nMin) {
				// Below nMin Kv is taken as lower than the required one, so the step is kept.
				continue;
				}
			/* Vyhledneme dalsi hodnou */
			BalanceV.n=pom;
			BalanceV.calculateKv();
			if(BalanceV.kv<Kv_Vyp) {
				continue;
				}
			pom=pom-dk;
			}
		// pom is the presetting found; one still below nMin means nMin itself.
		BalanceV.n=Math.max(pom,BalanceV.nMin);
		return(true);
	}

	/** Vypocet presetingu ventilu
		@return pocet vetvi, ktere nelze nastavit */
	int VypocetPredn() {
		int p,i=0;
		/* bez spolecneho ventilu se vetev 0 nenastavuje */
		if(bezSpolVent) p=1;
		else p=0;
		for(; p<=max; p++) {
			BalanceV.manufacturerStr=project.branches[p].manufacturer;
			BalanceV.valveFileStr=project.branches[p].valveFile;
			BalanceV.loadValve();
			  /* rv muze byt nulove a deleni nulou pak nedava smysl */
			if(project.branches[p].rv<=0) project.branches[p].rv=0.00001;
			if(! VypocetNzKv(1.0/project.branches[p].rv)) {
				project.branches[p].state=STATE_NOT_BALANCED;
				i++;
				}
			else
				project.branches[p].state=STATE_BALANCED;
			// BalanceV.n is stored even for a branch that failed, so such a branch holds either
			// the last limit tried or nMax/nMin.
			project.branches[p].presetting=BalanceV.n;
			}
		return(i);
	}

	/*
		Plne otevre vetev s nejvetsim zadanym prutokem, pripadne snizi jeji zadany prutok
	*/
	void PlneOtevreniVetve() {
		// n stays 255 when no QZad is positive, and Vetev_Stav[255] would then run past the array
		// of MAX_VETVI+1 entries.
		int i,n=255;
		double limit=0;

		/* hledani vetve s nejvetsim zadanym prutokem */
		for (i=max; i>0; i--)
		{
			  if (QZad[i] > limit)
			  {
					limit=QZad[i];
					n = i;
			  	}
		}
		// A branch already reducing its flow is not changed again.
		if (Vetev_Stav[n]==VSTAV_MAXN_DECF)
			return;

		if (Vetev_Stav[n]==VSTAV_DEFAULT)
	  	{
			project.branches[n].rv=RVMin[n];
			Vetev_Stav[n]=VSTAV_MAXN;
			}
		else if (Vetev_Stav[n]==VSTAV_MAXN)
			{
			/* v QZad se budou dal snizovat hodnoty, kdyz je v nich
			prirazen nedostatek prutoku */
			if(QZad[n]<Prutok_Vyp[n])
				Vetev_Stav[n] = VSTAV_MAXN_DECF;
			else
				QZad[n]*=0.95;
	  		}
		}


	/** Kompletni vypocet vyrovnavani
		@param String projectFileName Jmeno projektu pro vypis
		return 0=ok, jinak kod chyby
	*/
	int KompletniVypocet (String projectFileName)
	{
		int p,pom=1,i=0,k=0;
		int cyklus=0;
		double Rs;

		/* vyhledat jestli se pouziva zvlastni ventil nebo spolecny*/
		bezSpolVent=!project.useMainValve;
		max=project.branchCount;

		ChangeBar(10);	/* progress bar */

		project.branches[0].presetting=project.branches[0].initialPresetting;
		BalanceV.manufacturerStr=project.branches[0].manufacturer;
		BalanceV.valveFileStr=project.branches[0].valveFile;
		BalanceV.loadValve();
		project.branches[0].vypocetRVN(BalanceV, false, project.useMainValve);

		for(p=1; p<=max; p++)
		{
			QInit[p]=project.branches[p].initialFlow;
			PStop[p]=project.branches[p].closedPressure;

			QZad[p]=project.branches[p].requestFlow;
			project.branches[p].presetting=project.branches[p].initialPresetting;
			BalanceV.manufacturerStr=project.branches[p].manufacturer;
			BalanceV.valveFileStr=project.branches[p].valveFile;
			BalanceV.loadValve();
			project.branches[p].vypocetRVN(BalanceV, false, true);
		}

		ChangeBar(20);	/* progress bar */

		/* Spocitani min a max rezistance ventilu */
		VypocetRVMaxaRVmin();

		ChangeBar(30);	/* progress bar */

		/* Vypocet celkovych rezistanci */
		VypocetRsaRl();

		ChangeBar(40);	/* progress bar */

		/* Vypocet prutoku */
		VypocetQ();

		ChangeBar(50);	/* progress bar */

		/* Zajistime, aby celkova rezistance vetve byla na zacatku o 3% nizsi, nez koresponduje s tlaky.
			To zlepsi konvergenci.
		 */
		for (p=max; p>k; p--)
		{
			Rs = na2(project.branches[p].rv) + na2(RL[p]);
			RL[p] = asqrt(Rs*ZMENSENIRL*ZMENSENIRL - na2(project.branches[p].rv));
			if (RL[p]==0) RL[p] = asqrt(Rs) * 0.01;	// nekdy se stane, ze RL je nula, proto resim
		}

		ChangeBar(60);	/* progress bar */

		/* Vynulovani fakticky nastaveni */
	for (p=0; p<=max; p++)
	{
		Vetev_Stav[p]=VSTAV_DEFAULT;
		Tlak_Vyp[p]=0;
		Prutok_Vyp[p]=0;
	}

	ChangeBar(70);	/* progress bar */

	/* VypocetRV0 oznaci projekt jako nevyvazeny, kdyz spolecny ventil narazi na mez */
	project.state=STATE_BALANCED;
	tlak_min=MINTLAK;
	// Outer iteration: every RV_LOWFLOW raises tlak_min by 2% and restarts from the last branch;
	// cyklus caps the total at 10000 passes, with the same cap on the escalations that follow.
	while (pom!=0)	{
		cyklus++;
		QSum=0;
		p=max;
		while (p>k) {
			if (cyklus>=10000) {
				pom=0;
				break;
				}
			ret=VypocetRV(p);
			if (ret==RV_LOWFLOW) {
				tlak_min*=1.02;
				/* a lezeme z toho cyklu ven*/
				break;
				}
			// Reaching branch 1 ends the sweep even when it returned RV_MAXPRESSURE.
			if (p==1) {
				pom=0;
				break;
				}
			if (ret!=RV_MAXPRESSURE || Vetev_Stav[p]==VSTAV_MAXN_DECF) {
				p--;
				continue;
				}
			/* Zkusi plne otevrit vetev s nejvetsim prutokem */
			PlneOtevreniVetve();

			// Branch p is the largest-flow branch and now reduces its flow; its own previous
			// contribution to QSum is removed and branch p is recalculated.
			if (Vetev_Stav[p]==VSTAV_MAXN_DECF) {
				/* upravit QSum a pokus znovu*/
				QSum-=Prutok_Vyp[p];
				continue;
				}
			tlak_min=MINTLAK;
			break;
			}

		if (pom!=0) continue;
		ChangeBar(80);	/* progress bar */

		// When joining projects, the inlet pressure must reach the pressure of the other project,
		// so tlak_min keeps rising.
		if (tlak_pro_spojeni>Tlak_Vyp[0]) {
		    tlak_min *= 1.02;

			if (cyklus < 10000) {
				pom = 1;
				continue;
				}
		}

		if (bezSpolVent) {
			// With no common valve, Tlak_Vyp[0] has to reach the full inlet pressure, because
			// nothing can absorb the excess.
			if (Tlak_Vyp[0]<project.inputPressure) {
				tlak_min=tlak_min*1.02;
				if (cyklus<10000)
					{pom=1; continue;}
				}
			}
		else {
			VypocetRV0();	/* vypocet tlakove ztraty na spol. ventilu */
			} /* if */
		break;
	} /* while */

	ChangeBar(90);	/* progress bar */

	/* Vypocitat predn a projet pro kontrolu znova */
	i=VypocetPredn();

	if (i!=0) project.state=STATE_NOT_BALANCED;

	
	ChangeBar(100);	/* progress bar */

	if (cyklus>=10000) {
		project.state=STATE_NOT_BALANCED;
		
		String msg = getString(R.string.balancing_project) + ":\n - " + projectFileName + "\n";
		msg = msg + getString(R.string.error_max_iteration);
		Message(msg);
	}
	else	/* OK. hotovo */
	{
		
		String msg = getString(R.string.balancing_project) + ":\n - " + projectFileName + "\n";
		msg = msg + getString(R.string.done) + ".\n";
		msg = msg + getString(R.string.count_of_balanced_branches) + ":\n";
		// branchCount - i counts branch 0 among the failures when it was set, but branchCount does
		// not include it.
		msg = msg + Integer.toString(project.branchCount - i) + " / " + Integer.toString(project.branchCount);
		Message(msg);
	}
	
	// Always returns 0; failure is reported only through project.state and the message.
	return(0);
	}

	/* cmd tlacitka pro vyvazeni jednoho projektu
	 * @param View hiButton elemet co spustil tuto metodu
	 */
	public void cmBasicBalancing(View hiButton) {
		
		EnableBtn(false);
		
		KompletniVypocet(project.name);
		
		/* Ulozime vysledek */
		project.saveProject(PROJECT_BALANCED_FILENAME);
		setResult(RESULT_OK);
		
		EnableBtn(true);
	}

	/** Povoleni nebo zakazani tlacitek behem vypoctu.
	 * @param enabled Povolit?
	 */
	void EnableBtn(boolean enabled) {
		buttonBasicBalancing.setEnabled(enabled);
		buttonMiddlePowerBalancing.setEnabled(enabled);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MESSAGE_GO_SELECT_FILE_OPEN:
			if (resultCode == RESULT_OK) {
				if (data != null) {

					fileName2 = data.getStringExtra("file_name");
					cmMiddlePowerBalancing2();
				}
			}
			break;
		}
	}

	/** Cmd pro tlacitko pro vyvazeni 2 projektu "spojovanim". */
	public void cmMiddlePowerBalancing(View hiButton) {
		// show dialog for select file for middle power balancing
		Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
		intent.putExtra("default_path", project.defaultPath());
		intent.putExtra("caption", getString(R.string.open_second_project));
		intent.putExtra("filter", "*.proj");

		startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);
	}
	
	/**
	 * Balances both projects on their own, then balances again the one with the lower pressure at
	 * the join, targeting the other's pressure; the shared arrays and fields are reused between
	 * the runs.
	 */
	public void cmMiddlePowerBalancing2() {
		
		// Assumes fileName1 was set in onCreate.
		if (fileName1.equals(fileName2))
		{
			Message(getString(R.string.select_two_different_projects));
			return;
		}
		EnableBtn(false);

		// Tlaky v miste spojeni obou projektu:
		double tlak_pro_spojeni_1=0, tlak_pro_spojeni_2=0;
		// Jmeno prvniho projektu:
		String nazev_1 = project.name;
		String nazev_2 = "";

		// Vyrovnani prvniho projektu
		tlak_pro_spojeni=0;	// zatim nespojujeme
		KompletniVypocet(nazev_1);	// prepocitame
		tlak_pro_spojeni_1=Tlak_Vyp[0];
		project.saveProject(fileName1);
		
		// Vyrovnani druheho projektu
		project.loadProject(fileName2);
		tlak_pro_spojeni=0;	// zatim nespojujeme
		nazev_2 = project.name;
		KompletniVypocet(nazev_2);	// prepocitame
		tlak_pro_spojeni_2=Tlak_Vyp[0];
		project.saveProject(fileName2);
		
		// Projekt s nizsim tlakem se znovu vyrovna na tlak druheho projektu.
		if (tlak_pro_spojeni_1 < tlak_pro_spojeni_2)
		{
			// vyrovnavat prvni projekt a tlak vzit z druheho (protoze je vyssi)
			project.loadProject(fileName1);
			tlak_pro_spojeni = tlak_pro_spojeni_2;
			
			KompletniVypocet(nazev_1);
				
			project.saveProject(fileName1);
		} else
		{
			// vyrovnavat druhy projekt a tlak vzit z prvniho
			project.loadProject(fileName2);
			tlak_pro_spojeni = tlak_pro_spojeni_1;
			
			KompletniVypocet(nazev_2);
				
			project.saveProject(fileName2);
		}
		
		// Vysledek prvniho (aktualniho) projektu se vraci pres balanced.template
		project.loadProject(fileName1);
		project.saveProject(PROJECT_BALANCED_FILENAME);
		setResult(RESULT_OK);

		String msg = getString(R.string.binding_projects) + ":\n";
		msg += " - " + nazev_1 + "\n";
		msg += " - " + nazev_2 + "\n";
		msg += getString(R.string.done) + ".";
		Message(msg);
		EnableBtn(true);
	}

	/*
		Vypocet minimalni a maximalni rezistance ventilu kazde vetve.
	*/

	void VypocetRVMaxaRVmin() {
		int p;
		for(p=0; p<=max; p++) {
			TempV.manufacturerStr=project.branches[p].manufacturer;
			TempV.valveFileStr=project.branches[p].valveFile;
			TempV.loadValve();
			TempV.n = TempV.nMax;
			TempV.calculateKv();
			/* u ventilu typu 7 je zavislost Kv na nastaveni opacna */
			if (TempV.type == Valve.TEST_DANFOSS)
				RVMax[p] = 1.0/TempV.kv;
			else
				RVMin[p] = 1.0/TempV.kv;
			TempV.n = TempV.nMin;
			TempV.calculateKv();
			if (TempV.type == Valve.TEST_DANFOSS)
				RVMin[p] = 1.0/TempV.kv;
			else
				RVMax[p] = 1.0/TempV.kv;
			}
	}

	/**
	 * Estimates each collector resistance RS[k] from the closed pressure of branch k, then each RL
	 * from the pressure that remains at that branch.
	 */
	void VypocetRsaRl() {
		int p,k;
		double delta_r;	/* pomerne zvyseni prutoku ostatnich vetvi */

		double qr_suma=0,qv_suma,tlak;

	/* Vypocet Rs kolektoru */
	for (p=1; p<=max; p++) qr_suma+=QInit[p];
	for (k=1; k<=max; k++) {
		qv_suma=qr_suma-QInit[k];  /* soucet prutoku ostatnich vetvi */
		// With branch k closed, the other branches are assumed to take 75% (ZVYSENI) of its flow,
		// spread in proportion: the others total 10, QInit[k]=4, so delta_r=0.3 and each other
		// flow is x1.3.
		delta_r=QInit[k]*ZVYSENI/qv_suma;
		qv_suma+=QInit[k]*ZVYSENI;

		if (k==max)
			Prutok_Vyp[max]=0;
		else
			Prutok_Vyp[max]=QInit[max]*(delta_r+1);

		for (p=max-1; p>0; p--) {
			if(p==k)
				Prutok_Vyp[p]=0;
			else
				Prutok_Vyp[p]=QInit[p]*(delta_r+1);

			Prutok_Vyp[p]+=Prutok_Vyp[p+1];

			}

		tlak=project.inputPressure-0.1*na2(project.branches[0].rv*Prutok_Vyp[1]);

		if (k!=1)
			for (p=1; p<k; p++)
				tlak-=0.1*na2(RS[p]*Prutok_Vyp[p]);

			// A closed pressure at or above the available pressure leaves only a tiny placeholder
			// resistance.
			if (tlak<=PStop[k]) RS[k] = 0.001;
			else RS[k]=asqrt(10*(tlak-PStop[k]))/qv_suma;
	}  /* for k */

	/* Vypocet RL vetvi */
	tlak=project.inputPressure-0.1*na2(qr_suma*project.branches[0].rv);

	for (p=1; p<=max; p++) {
		tlak-=0.1*na2(qr_suma*RS[p]);

		// The pressure at a branch is capped at its closed pressure, and the pressure loss carries
		// forward from there.
		if(tlak>PStop[p])
			tlak=PStop[p];

		RL[p]=SERMINUS(asqrt(tlak*10)/QInit[p],project.branches[p].rv);
		if(RL[p]==-1) RL[p]=0;
		// The flow still passing the collector beyond branch p drops by that branch's share.
		qr_suma-=QInit[p];
	}
	}

}
