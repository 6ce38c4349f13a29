/*
 * Shows the respect volume around an antenna cell as a sphere, cylinder or box. It fills four
 * read-only label/value rows and draws a sketch on a DiagramPanel. Every repaint recomputes the
 * result from the cell's power and gain, the maximum gains and beam widths of its antenna pattern,
 * and the limit typed by the user. Edits to the limit field and a change of shape both trigger a
 * repaint, so the figures always match the inputs. VolumeListPanel swaps the cell field and
 * repaints to show another sector.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class VolumePanel extends BasePanel
{
	private final JTextField value1Field;
	private final JTextField value2Field;
	private final JTextField value3Field;
	private final JTextField value4Field;
	private final JLabel label1;
	private final JLabel label2;
	private final JLabel label3;
	private final JLabel label4;
	private final String key;
	private final JTextField limitField;
	private final JComboBox shapeCombo;
	/**
	 * Package-visible so VolumeListPanel can switch cells. When it is null, drawDiagram paints
	 * only a white background.
	 */
	AntennaCell cell = null;
	
	/**
	 * drawDiagram matches "Sphere" and "Cylinder" by these exact strings. Any other choice, "Box"
	 * included, takes the box branch.
	 */
	public static final String[] SHAPES = { "Sphere", "Cylinder", "Box" };
	
	public static void open(Settings context, final AntennaCell cell, final String key)
	{
		final String title = context.translate("RespectVolume");
		final JFrame window = new JFrame(title);
		window.setLayout(new BorderLayout());
		
		final VolumePanel panel = new VolumePanel(context, cell, key);
		window.add(panel, BorderLayout.CENTER);
		
		final JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		
		final JButton closeButton = new JButton(context.translate("MenuFileClose"));
		closeButton.addActionListener(event -> { window.dispose(); });
		
		buttons.add(closeButton);
		window.add(buttons, BorderLayout.SOUTH);
		
		// Gives the frame a fixed 600x600 preference, which pack then honours.
		window.setPreferredSize(new Dimension(600, 600));
		
		window.pack();
		AppUtils.centerFrame(window);
		window.setVisible(true);
	}
	
	public VolumePanel(Settings context, AntennaCell cell, String key)
	{
		super(context);
		this.cell = cell;
		this.key = key;
		
		shapeCombo = new JComboBox(SHAPES);
		// On a combo that is not editable, the stored default is selected only if it matches one
		// of SHAPES; otherwise the first shape stays selected.
		shapeCombo.setSelectedItem(context.respectVolumeType);
		shapeCombo.addActionListener(event -> { repaint(); });
		
		limitField = new JTextField("20.0");
		// Each keystroke in the limit field triggers a repaint, which reparses the limit and
		// redraws.
		limitField.getDocument().addDocumentListener(new VolumeRepaintListener(this));

		label1 = new JLabel();
		label2 = new JLabel();
		label3 = new JLabel();
		label4 = new JLabel();
		// The labels start empty and disabled. drawDiagram fills in their text according to the
		// chosen shape.
		label1.setEnabled(false);
		label2.setEnabled(false);
		label3.setEnabled(false);
		label4.setEnabled(false);

		value1Field = new JTextField();
		value2Field = new JTextField();
		value3Field = new JTextField();
		value4Field = new JTextField();
		value1Field.setEditable(false);
		value2Field.setEditable(false);
		value3Field.setEditable(false);
		value4Field.setEditable(false);
		
		final JPanel diagram = new DiagramPanel(this);
		setLayout(new BorderLayout());
		
		add(diagram, BorderLayout.CENTER);
		
		final JPanel props = new JPanel();
		props.setLayout(new GridLayout(0, 2));
		add(props, BorderLayout.SOUTH);
		
		// A 600x600 minimum for the canvas.
		diagram.setMinimumSize(new Dimension(600, 600));

		props.add(label1);
		props.add(value1Field);
		props.add(label2);
		props.add(value2Field);
		props.add(label3);
		props.add(value3Field);
		props.add(label4);
		props.add(value4Field);
		props.add(new JLabel(context.translate("HeaderLimit") + ":"));
		props.add(limitField);
		props.add(new JLabel(context.translate("HeaderType") + ":"));
		props.add(shapeCombo);
	}
	
	/**
	 * Called from DiagramPanel.paintComponent. It computes lm1 and sets the value rows as well as
	 * drawing, so the rows are updated only when the diagram is painted.
	 */
	void drawDiagram(final Graphics g, final int width, final int height)
	{
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		
		if (cell == null)
		{
			return;
		}
		
		double limit;
		
		try
		{
			// A limit that cannot be parsed turns the field red, and the method returns before
			// drawing. The white background stays, and the value rows keep their last text.
			limit = Double.parseDouble(limitField.getText());
			limitField.setBackground(Color.WHITE);
		}
		catch (final Exception ex)
		{
			limitField.setBackground(Color.RED);
			limit = context.respectVolumeLimit;
			return;
		}
		
		// The pattern comes from PatternCache, keyed by the file that the cell resolves for this
		// key.
		AntennaModel model = PatternCache.getInstance().getPattern(context, cell.resolveFile(context, key));
		
		final double G1 = model.getHorizontal().maxGain();
		final double G2 = model.getVertical().maxGain();
		
		// volume a simmetria sferica lm (Lm1 e Lm2)
		final double Ptx = Math.pow(10, (cell.gain + G1 + G2) / 10.0);
		final double Omega = cell.power;
		// Example: if gain + G1 + G2 = 20 dB, then Ptx = 100. With a power of 10 and a limit of
		// 20, lm1 = sqrt(30*10*100)/20 = sqrt(30000)/20 ≈ 8.66.
		final double lm1 = Math.sqrt(30.0 * (Omega * Ptx)) / (limit * 1.0);
		
		final double sqrt2 = Math.sqrt(2.0);
		
		g.setColor(Color.BLACK);
		
		// The figure fills 75% of the shorter side. For a 600x400 canvas, dimension = 300,
		// x_offset = 150 and y_offset = 50, which centres it.
		final int dimension = (int) (Math.min(height, width) * .75);

		final int x_offset = (width - dimension) / 2;
		final int y_offset = (height - dimension) / 2;
		
		final String shape = (String) shapeCombo.getSelectedItem();
		
		// Only the radius is shown, so rows 2 to 4 are cleared to drop any text left by another
		// shape.
		if (shape.equals("Sphere"))
		{
			label1.setText(" " + context.translate("RespectR") + ":");
			value1Field.setText(context.formatHorr(lm1));
			
			label2.setText("");
			value2Field.setText("");
			
			label3.setText("");
			value3Field.setText("");
			
			label4.setText("");
			value4Field.setText("");
			
			
			// A circle whose diameter is dimension, with a horizontal radius drawn from the centre
			// to the right edge.
			g.drawArc(x_offset, y_offset, dimension, dimension, 0, 360); // cerchio
			g.drawLine(width / 2, height / 2, width / 2 + dimension / 2, height / 2); // raggio
			
			g.drawString(context.translate("RespectR") + " = " +
					context.formatHorr(lm1), width / 2 + dimension / 4, height / 2 - 7);
		}
		else if (shape.equals("Cylinder"))
		{
			AntennaModel pattern = PatternCache.getInstance().getPattern(context, cell.resolveFile(context, key));
			double semiH = pattern.getVerticalBeamWidth();
			
			// The beam width is in degrees. With semiH = 90, sin(45°) ≈ 0.707, so Lv = lm1.
			final double Lv = sqrt2 * lm1 * Math.abs(Math.sin(Math.toRadians(semiH / 2.0)));

			
			label1.setText(" " + context.translate("RespectR") + ":");
			value1Field.setText(context.formatHorr(lm1));
			
			label2.setText(" " + context.translate("RespectLv") + ":");
			value2Field.setText(context.formatVert(Lv));
			
			label3.setText("");
			value3Field.setText("");
			
			label4.setText("");
			value4Field.setText("");
			
			int r, x, s, rv;
			
			// Scales the larger of lm1 and Lv to the figure. For example, with dimension 300 and
			// Lv/lm1 = 0.5, r = 150 and s = 75. With lm1/Lv = 0.5 instead, s = 200, r = 100, and x
			// moves 50 px right to centre the width of 2r.
			if (lm1 >= Lv)
			{
				r = dimension / 2;
				s = (int) (r * Lv / lm1); // h
				x = x_offset;
			}
			else
			{
				s = (int) (dimension / (1 + lm1 / Lv));
				r = (int) (s * lm1 / Lv);
				x = x_offset + (dimension - 2 * r) / 2;
			}

			// The end ellipses are r/2 high. y is shifted by half of that so the whole cylinder
			// sits centred vertically.
			rv = r / 2;
			int y = y_offset + (dimension - s - rv / 2) / 2;
			
			g.drawLine(x, y, x, y + s); // sx
			g.drawLine(x + 2 * r, y + s - s, x + 2 * r, y + s); // dx
			g.drawLine(x + r, y, x + 2 * r, y); // top
			
			// The top ellipse is drawn whole, but the bottom one only from 180 to 360 degrees,
			// which is its lower half.
			g.drawArc(x, y - rv / 2, 2 * r, rv, 0, 360); // sopra
			g.drawArc(x, y + s - rv / 2, 2 * r, rv, 180, 180); // sotto
			
			g.drawString(context.translate("RespectR") + " = " +
					context.formatHorr(lm1), x + r * 3 / 2, y - 3);
			
			g.drawString(context.translate("RespectLv") + " = " +
					context.formatHorr(Lv), x + 2 * r +7, (y + y + s) / 2 + 7);
		}
		else
		{
			model = PatternCache.getInstance().getPattern(context, cell.resolveFile(context, key));
			double Fr_dB = model.getFrontBackDifference();
			double decadB = Math.pow(10, Fr_dB / 20.0);
			// The back reach lm2 is lm1 times the front-back difference taken as an amplitude
			// ratio. For example, Fr_dB = 6 gives about 2.0, so lm2 ≈ 2*lm1.
			double lm2 = lm1 * decadB;
			
			double s_h = model.getHorizontalBeamWidth();
			// The horizontal and vertical sides use the same formula as the cylinder's Lv, with
			// the horizontal and vertical beam widths in turn.
			double lh_col = sqrt2 * lm1 * Math.abs(Math.sin(Math.toRadians(s_h / 2.0)));
			
			double s_v = model.getVerticalBeamWidth();
			double lv_col = sqrt2 * lm1 * Math.abs(Math.sin(Math.toRadians(s_v / 2.0)));
			
			
			// param geometrici
			double msK2 = Math.sin(2.0 * Math.PI / 10.0); // 0,5878
			double mcK3 = Math.cos(2.0 * Math.PI / 10.0); // 0,8090
			
			// k2 and k3 are the width and height of the box relative to its depth lm1 + lm2. They
			// scale the depth drawn on screen, x2_rec.
			double k2 = lh_col / (lm1 + lm2);
			double k3 = lv_col / (lm1 + lm2);
			
			// The front face width x2_rec plus the oblique depth x2_rec*k2*cos36° fills dimension.
			// For example, with dimension 300 and k2 = 0.5: x2_rec = 213, h_sx_sopra = 86,
			// y_rec_sopra = 62, and 213 + 86 ≈ 300.
			int x2_rec = (int) (dimension / (1 + k2 * mcK3));
			int h = (int) (x2_rec * k3);
			
			int h_sx_sopra = (int) ((x2_rec * k2) * mcK3);
			int y_rec_sopra = (int) (x2_rec * k2 * msK2);

			int y = y_offset + (dimension - h - y_rec_sopra) / 2;
			
			int x = x_offset;
			int x_rec = x + x2_rec;
			
			// y moves down to the top of the front face. The top of the back edge stays at the
			// pre-shift value that the later lines recompute.
			y += y_rec_sopra;
			int y_rec_sotto = y + h;
			
			int x2 = x + dimension;
			
			// Splits the front face at the ratio lm2 : lm1. The vertical "beta" line there marks
			// where the two reaches meet.
			int x_beta_pnt = (int) (x2_rec * (lm2 / (lm1 + lm2)));
			int y_beta_pnt = y;

			g.drawLine(x, y, x_rec, y); // in segstante
			g.drawLine(x_rec, y, x_rec, y_rec_sotto); // v1
			g.drawLine(x_rec, y_rec_sotto, x, y_rec_sotto); // hi
			g.drawLine(x, y_rec_sotto, x, y); // v2
			
			// These lines join the front rectangle to a back edge shifted right by h_sx_sopra and
			// up by y_rec_sopra. Together they draw the top and right faces.
			g.drawLine(x, y, x + h_sx_sopra, y_offset + (dimension - h - y_rec_sopra) / 2); // hs
			g.drawLine(x + h_sx_sopra, y_offset + (dimension - h - y_rec_sopra) / 2, x2, y_offset + (dimension - h - y_rec_sopra) / 2); // cs sopra
			
			g.drawLine(x + dimension, y_offset + (dimension - h - y_rec_sopra) / 2, x_rec, y); // cd sopra
			g.drawLine(x + dimension, y_offset + (dimension - h - y_rec_sopra) / 2, x2, y_rec_sotto - y_rec_sopra); // vd sopra
			g.drawLine(x + dimension, y_rec_sotto - y_rec_sopra, x_rec, y_rec_sotto); // cd sotto
			
			g.drawLine(x + x_beta_pnt, y_beta_pnt, x + x_beta_pnt, y_beta_pnt + h); // beta
			g.drawLine(x + x_beta_pnt, y_beta_pnt, x + x_beta_pnt + h_sx_sopra, y_offset + (dimension - h - y_rec_sopra) / 2); // beta sigma
			
			g.drawString(context.translate("RespectLv") + " = " + context.formatHorr(lv_col), x_rec + 7, (y + y_rec_sotto) / 2 + 7);
			g.drawString(context.translate("RespectLh") + " = " + context.formatHorr(lh_col), x_rec + h_sx_sopra / 2 + 7, (y + y_offset + (dimension - h - y_rec_sopra) / 2) / 2 + 7);
			
			g.drawString(context.translate("RespectLm2") + " = " +
					context.formatHorr(lm2) + "    " + context.translate("RespectLm1") + " = " +
					context.formatHorr(lm1), x + x_beta_pnt + 7, y_beta_pnt + 14);
			
			// Unlike the other shapes, the box branch fills all four value rows.
			label1.setText(" " + context.translate("RespectLm1") + ":");
			value1Field.setText(context.formatHorr(lm1));
			
			label2.setText(" " + context.translate("RespectLm2") + ":");
			value2Field.setText(context.formatHorr(lm2));
			
			label3.setText(" " + context.translate("RespectLh") + ":");
			value3Field.setText(context.formatHorr(lh_col));
			
			label4.setText(" " + context.translate("RespectLv") + ":");
			value4Field.setText(context.formatVert(lv_col));
		}
	}

	@Override
	public final PanelType getPanelType()
	{
		return PanelType.RespectVolume;
	}
}
