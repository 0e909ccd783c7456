package uty;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The progress window: the current step, a progress bar and a scrolling log. There is one window;
 * where there is no display getinstance throws.
 */
public class Video extends JFrame 
{
	private static Video instance=null;
	private JLabel label=new JLabel(" ");
	private JProgressBar barra=new JProgressBar(0,100);
	private JTextArea log=new JTextArea(20,80);
	private Video() 
	{
		super();
		log.setEditable(false);
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(log), BorderLayout.CENTER);
		getContentPane().add(barra, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pack();
	}
	public static Video getinstance()
	{
		if ( instance==null )
			instance=new Video();
		return instance;
	}
	public void settalabel(String testo)
	{
		label.setText(testo);
	}
	public void videolog(String riga)
	{
		log.append(riga+"\n");
		log.setCaretPosition(log.getDocument().getLength());
	}
	public void avanza(int perc)
	{
		barra.setValue(perc);
	}
	public void avanza(int numerorecord, float incremento)
	{
		// Each record moves the bar by incremento percent.
		barra.setValue(Math.round(numerorecord*incremento));
	}
}
